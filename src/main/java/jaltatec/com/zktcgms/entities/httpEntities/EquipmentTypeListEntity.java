package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

/** Response of the device-info and manufacturer-info queries. */
public class EquipmentTypeListEntity extends HttpExchangeEntityBase {
    List<EquipmentTypeEntity.Equipment> content;

    public List<EquipmentTypeEntity.Equipment> getContent() {
        return content;
    }
}
