package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.List;

import jaltatec.com.zktcgms.entities.MediRecord;

/** Reply of /medication/api/get/: content = the user's medicine records. */
public class MedicineRecordListEntity extends HttpExchangeEntityBase {
    List<MediRecord> content;

    public List<MediRecord> getContent() {
        return content;
    }
}
