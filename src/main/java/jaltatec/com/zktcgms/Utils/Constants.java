package jaltatec.com.zktcgms.Utils;

public final class Constants {
    /** WeChat open-platform AppID (placeholder; the real one comes with the signed release). */
    public static final String WX_APP_ID = "wx0000000000000000";
    /** lang parameter of WeChat sns/userinfo. */
    public static final String WX_LAN_CN = "zh_CN";

    private Constants() {
    }
}
