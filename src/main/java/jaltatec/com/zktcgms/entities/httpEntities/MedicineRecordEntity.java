/*
 * Wraps one MediRecord in the shared envelope, so saving or deleting medication sends exactly one
 * record per request.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.MediRecord;

/** Body of /medication/api/create_or_update/ and /medication/api/delete/: content = the record. */
public class MedicineRecordEntity extends HttpExchangeEntityBase {
    MediRecord content;

    public MedicineRecordEntity(String uuid, int type, String version, String token, MediRecord content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
