/*
 * Carries downloaded blood pressure readings in content, using the same BloodPressure type that
 * the upload body sends.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

/** Response of POST /bloodpressure/api/get/. */
public class BloodPressureListEntity extends HttpExchangeEntityBase {
    List<BloodPressureEntity.BloodPressure> content;

    /**
     * Returns null unless content was filled in.
     */
    public List<BloodPressureEntity.BloodPressure> getContent() {
        return content;
    }
}
