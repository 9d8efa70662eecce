/*
 * Adds the user_id of the account being logged out to the shared envelope, which already carries
 * the session token.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of POST /users/logout/. */
public class LogOutHttpExchangeEntity extends HttpExchangeEntityBase {
    String user_id;

    public LogOutHttpExchangeEntity(String uuid, int type, String version, String token, String user_id) {
        super(uuid, type, version, token);
        this.user_id = user_id;
    }
}
