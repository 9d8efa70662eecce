/*
 * Reply holder with public fields only. errcode and errmsg sit beside the token fields.
 */
package jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities;

/** WeChat GET sns/oauth2/refresh_token reply. */
public class RefreshAccessTokenDown {
    public String access_token;
    public Integer expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public Integer errcode;
    public String errmsg;
}
