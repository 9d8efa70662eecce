package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.Medicine;

/** Response listing medicines (common-used, name query, personal). */
public class MedicineListExchangeEntity extends HttpExchangeEntityBase {
    List<Medicine> content;

    public List<Medicine> getContent() {
        return content;
    }
}
