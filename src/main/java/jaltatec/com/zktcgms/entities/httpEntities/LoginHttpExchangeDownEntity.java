package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.UserProfile;

/** Response of POST /users/login/: the session token and the user (user_id, username). */
public class LoginHttpExchangeDownEntity extends HttpExchangeEntityBase {
    UserProfile content;

    public String getToken() {
        return token;
    }

    public UserProfile getContent() {
        return content;
    }
}
