package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.device.AverageGlucose;

/** Reference (finger-stick) readings pushed, updated or deleted at /reference/data/*; same fields as a sensor reading. */
public class GlucoseExchangeEntity extends HttpExchangeEntityBase {
    List<AverageGlucose> content;

    public GlucoseExchangeEntity(String uuid, int type, String version, String token, List<AverageGlucose> content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
