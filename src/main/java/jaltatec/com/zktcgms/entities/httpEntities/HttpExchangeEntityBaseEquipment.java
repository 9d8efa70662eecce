package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of the device-info query: the envelope plus the user id. */
public class HttpExchangeEntityBaseEquipment extends HttpExchangeEntityBase {
    String user_id;

    public HttpExchangeEntityBaseEquipment(String uuid, int type, String version, String token, String user_id) {
        super(uuid, type, version, token);
        this.user_id = user_id;
    }
}
