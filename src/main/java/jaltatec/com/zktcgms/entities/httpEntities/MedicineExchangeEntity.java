/*
 * Has two constructors that each set one payload. The String constructor fills medicant_name and
 * leaves content null. The Medicine constructor fills content and leaves medicant_name null. A
 * body therefore carries either a search text or a medicine.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.Medicine;

/** Body of /medicant/api/query_medicant/ (medicant_name = search text) and /medicant/api/personal/create/ (content = the new medicine). */
public class MedicineExchangeEntity extends HttpExchangeEntityBase {
    String medicant_name;
    Medicine content;

    public MedicineExchangeEntity(String uuid, int type, String version, String token, String medicant_name) {
        super(uuid, type, version, token);
        this.medicant_name = medicant_name;
    }

    public MedicineExchangeEntity(String uuid, int type, String version, String token, Medicine content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
