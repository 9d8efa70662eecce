/*
 * Holds downloaded reference readings as AverageGlucose objects, the same type used for sensor
 * readings, so both kinds share one set of fields.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.device.AverageGlucose;

/** Reply of /reference/data/pull/: content = reference readings. */
public class GlucoseListExchangeEntity extends HttpExchangeEntityBase {
    List<AverageGlucose> content;

    public List<AverageGlucose> getContent() {
        return content;
    }
}
