package jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities;

/** WeChat GET sns/oauth2/access_token reply; errcode/errmsg are set instead on failure. */
public class RequireAccessTokenDown {
    public String access_token;
    public Integer expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;
    public Integer errcode;
    public String errmsg;
}
