package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.UserProfile;

/** Request and response of the WeChat bind (/users/wechat/bind/) and WeChat login (/users/wechat/). */
public class UserProfileContentHttpExchangeEntity extends HttpExchangeEntityBase {
    UserProfile content;

    public UserProfileContentHttpExchangeEntity() {
    }

    public UserProfileContentHttpExchangeEntity(String uuid, int type, String version, String token, UserProfile content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public UserProfile getContent() {
        return content;
    }
}
