/*
 * Request body that pairs a phone number with the verification code typed for it, so the server
 * can check the two together.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /users/veri_code/test/. */
public class VerifyVCodeHttpExchangeUpEntity extends HttpExchangeEntityBase {
    String phoneNumber;
    String vCode;

    public VerifyVCodeHttpExchangeUpEntity(String uuid, int type, String version, String token, String phoneNumber, String vCode) {
        super(uuid, type, version, token);
        this.phoneNumber = phoneNumber;
        this.vCode = vCode;
    }
}
