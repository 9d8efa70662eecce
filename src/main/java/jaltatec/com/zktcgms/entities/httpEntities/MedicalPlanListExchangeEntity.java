/*
 * One type serves both directions. The five-argument constructor builds a request carrying the
 * plans to save or delete, and the no-argument constructor yields an empty object whose content a
 * reply fills.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.MedicalPlan;

/** Plans of /medical_plan/api/get/ (reply), create_or_update/ and delete/ (bodies). */
public class MedicalPlanListExchangeEntity extends HttpExchangeEntityBase {
    List<MedicalPlan> content;

    public MedicalPlanListExchangeEntity() {
    }

    public MedicalPlanListExchangeEntity(String uuid, int type, String version, String token, List<MedicalPlan> content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public List<MedicalPlan> getContent() {
        return content;
    }
}
