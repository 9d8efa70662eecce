package jaltatec.com.zktcgms.entities.httpEntities.wxHttpEntities;

/** WeChat GET sns/auth reply: errcode 0 while the access token is valid. */
public class WXDown {
    public Integer errcode;
    public String errmsg;
}
