package jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities;

/** WeChat GET sns/userinfo reply; errcode/errmsg are set instead on failure. */
public class RequireUserInfoDown {
    public String openid;
    public String nickname;
    /** WeChat: 1 male, 2 female, 0 unknown. */
    public Integer sex;
    public String province;
    public String city;
    public String country;
    public String headimgurl;
    public String unionid;
    public Integer errcode;
    public String errmsg;

    /** The key of the app's "sex" dictionary ("1" male, "2" female), or null when unknown. */
    public String getZionSex() {
        return sex != null && (sex == 1 || sex == 2) ? String.valueOf(sex) : null;
    }
}
