/*
 * Wraps a single Examine in the shared envelope, so each upload or delete call carries one exam
 * rather than a list.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.Examine;

/** Body of /examine/api/upload_or_update/ and /examine/api/delete/: content = the exam. */
public class ExamineEntity extends HttpExchangeEntityBase {
    Examine content;

    public ExamineEntity(String uuid, int type, String version, String token, Examine content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
