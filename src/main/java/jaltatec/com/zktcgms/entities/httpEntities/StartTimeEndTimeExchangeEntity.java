/*
 * Request body that bounds a pull by two dates placed after the shared header. The constructor
 * stores both as given, so it does not check their order.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import java.util.Date;

/** Body of the time-bounded pulls (/cgms/data/pull/, /reference/data/pull/, /medication/api/get/). */
public class StartTimeEndTimeExchangeEntity extends HttpExchangeEntityBase {
    Date start_time;
    Date end_time;

    public StartTimeEndTimeExchangeEntity(String uuid, int type, String version, String token, Date start_time, Date end_time) {
        super(uuid, type, version, token);
        this.start_time = start_time;
        this.end_time = end_time;
    }
}
