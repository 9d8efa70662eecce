/*
 * Receives a single MedicineHierarchy in content rather than a list; getContent returns null when
 * none was set.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.MedicineHierarchy;

/** Response of POST /medicant/api/specific_type/get/. */
public class MedicineHierarchyExchangeEntity extends HttpExchangeEntityBase {
    MedicineHierarchy content;

    public MedicineHierarchy getContent() {
        return content;
    }
}
