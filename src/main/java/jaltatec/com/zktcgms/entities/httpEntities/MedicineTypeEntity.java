/*
 * Pairs the envelope with a MedicineTypeContent naming the category whose medicines are requested,
 * answered as a MedicineHierarchyExchangeEntity.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /medicant/api/specific_type/get/. */
public class MedicineTypeEntity extends HttpExchangeEntityBase {
    MedicineTypeContent content;

    public MedicineTypeEntity(String uuid, int type, String version, String token, MedicineTypeContent content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
