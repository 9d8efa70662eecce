package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.UserProfile;

/** Response of POST /users/info/pull/: the whole profile. */
public class RequireUserInfoHttpExchangeDownEntity extends HttpExchangeEntityBase {
    UserProfile content;

    public UserProfile getContent() {
        return content;
    }
}
