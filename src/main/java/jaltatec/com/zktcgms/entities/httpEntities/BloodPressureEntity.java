/*
 * Wraps a list of blood pressure readings in the shared request envelope. BloodPressureListEntity
 * reuses the nested BloodPressure type for downloaded readings, so both directions share one
 * shape.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.Date;
import java.util.List;

/** Body of the blood-pressure create_or_update and delete calls. */
public class BloodPressureEntity extends HttpExchangeEntityBase {
    List<BloodPressure> content;

    public BloodPressureEntity(String uuid, int type, String version, String token, List<BloodPressure> content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    /**
     * The Integer fields can be null, so an absent systolic, diastolic or pulse stays null rather
     * than 0.
     */
    public static class BloodPressure {
        public String duid;
        public String user_id;
        public Integer systolic;
        public Integer diastolic;
        public Integer pulse;
        public Date measure_time;
    }
}
