/*
 * Wraps sensor readings, as AverageGlucose rows, in the shared envelope.
 * AverageGlucose.uploadAGFromAPI builds one holding all unsent readings, and the no-argument
 * constructor leaves content null so that a reply can fill it.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.device.AverageGlucose;

/** Sensor readings: body of /cgms/data/push/ and update/, reply of /cgms/data/pull/. */
public class CGlucoseExchangeEntity extends HttpExchangeEntityBase {
    List<AverageGlucose> content;

    public CGlucoseExchangeEntity() {
    }

    public CGlucoseExchangeEntity(String uuid, int type, String version, String token, List<AverageGlucose> content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public List<AverageGlucose> getContent() {
        return content;
    }
}
