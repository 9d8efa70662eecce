package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /users/veri_code/create/: asks for an SMS code. */
public class RequireVCodeHttpExchangeUpEntity extends HttpExchangeEntityBase {
    String phoneNumber;

    public RequireVCodeHttpExchangeUpEntity(String uuid, int type, String version, String token, String phoneNumber) {
        super(uuid, type, version, token);
        this.phoneNumber = phoneNumber;
    }
}
