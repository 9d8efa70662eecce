package jaltatec.com.zktcgms.entities.httpEntities;

/**
 * Envelope shared by every request and response of the app's server: request id, operation type,
 * app version and session token; responses add success and error.
 */
public class HttpExchangeEntityBase {
    String uuid;
    int type;
    String version;
    String token;
    Boolean success;
    ZionError error;

    public HttpExchangeEntityBase() {
    }

    public HttpExchangeEntityBase(String uuid, int type, String version, String token) {
        this.uuid = uuid;
        this.type = type;
        this.version = version;
        this.token = token;
    }

    /** A missing "success" counts as false. */
    public Boolean getSuccess() {
        return success != null && success;
    }

    public ZionError getError() {
        return error != null ? error : new ZionError(-1, "未知错误");
    }
}
