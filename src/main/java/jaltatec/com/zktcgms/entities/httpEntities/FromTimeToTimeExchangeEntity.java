package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.Date;

/** Body of the "get records between two times" calls (sport, meal, blood pressure). */
public class FromTimeToTimeExchangeEntity extends HttpExchangeEntityBase {
    Date from_time;
    Date to_time;

    public FromTimeToTimeExchangeEntity() {
    }

    public FromTimeToTimeExchangeEntity(String uuid, int type, String version, String token, Date from_time, Date to_time) {
        super(uuid, type, version, token);
        this.from_time = from_time;
        this.to_time = to_time;
    }

    public Date getFrom_time() {
        return from_time;
    }

    public Date getTo_time() {
        return to_time;
    }
}
