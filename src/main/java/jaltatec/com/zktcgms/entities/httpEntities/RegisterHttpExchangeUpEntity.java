/*
 * Carries the registration credentials (username, password and mobile number) after the shared
 * request header fields that the base constructor fills.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /users/register/. */
public class RegisterHttpExchangeUpEntity extends HttpExchangeEntityBase {
    String username;
    String password;
    String mobileNumber;

    /**
     * The four header values go to the base class unchanged, and the three account fields are
     * stored as given, with no checks.
     */
    public RegisterHttpExchangeUpEntity(String uuid, int type, String version, String token, String username, String password, String mobileNumber) {
        super(uuid, type, version, token);
        this.username = username;
        this.password = password;
        this.mobileNumber = mobileNumber;
    }
}
