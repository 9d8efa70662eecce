package jaltatec.com.zktcgms.entities;

/** EventBus event: a key (action name) and an optional text payload. */
public class EBMessage {
    private String key;
    private String content;

    public EBMessage(String key, String content) {
        this.key = key;
        this.content = content;
    }

    public String getKey() {
        return key;
    }

    public String getContent() {
        return content;
    }
}
