/*
 * Pairs the shared envelope with a CommonMedicineTypeContent holding the medicine category whose
 * commonly used medicines are requested.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /medicant/api/common_used/get/. */
public class CommonMedicineTypeEntity extends HttpExchangeEntityBase {
    CommonMedicineTypeContent content;

    public CommonMedicineTypeEntity(String uuid, int type, String version, String token, CommonMedicineTypeContent content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
