package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.UserProfile;

/** Body of POST /users/info/push/: content holds user_id plus the changed fields. */
public class UpdateUserInfoHttpExchangeUpEntity extends HttpExchangeEntityBase {
    UserProfile content;

    public UpdateUserInfoHttpExchangeUpEntity(String uuid, int type, String version, String token, UserProfile content) {
        super(uuid, type, version, token);
        this.content = content;
    }
}
