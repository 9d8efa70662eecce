package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.Date;

/** Body of /examine/api/event/download/ (exams changed after update_time) and reply of upload_or_update/ (the server's new update time). */
public class UpdateTimeEntity extends HttpExchangeEntityBase {
    Date update_time;

    public UpdateTimeEntity() {
    }

    public UpdateTimeEntity(String uuid, int type, String version, String token, Date update_time) {
        super(uuid, type, version, token);
        this.update_time = update_time;
    }

    public Date getUpdate_time() {
        return update_time;
    }
}
