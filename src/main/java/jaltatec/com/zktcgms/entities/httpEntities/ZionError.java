package jaltatec.com.zktcgms.entities.httpEntities;

/** Error of a server response, also used as the message passed from models to presenters. */
public class ZionError {
    int code;
    String description;

    public ZionError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
