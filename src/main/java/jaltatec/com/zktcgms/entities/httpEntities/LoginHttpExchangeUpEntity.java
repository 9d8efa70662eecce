/*
 * Adds username, password and app_key to the shared envelope. The token is taken from the
 * constructor argument, as in every other request.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /users/login/. */
public class LoginHttpExchangeUpEntity extends HttpExchangeEntityBase {
    String username;
    String password;
    String app_key;

    public LoginHttpExchangeUpEntity(String uuid, int type, String version, String token, String username, String password, String app_key) {
        super(uuid, type, version, token);
        this.username = username;
        this.password = password;
        this.app_key = app_key;
    }
}
