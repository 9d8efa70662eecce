package jaltatec.com.zktcgms.entities.httpEntities;

/** Body of the device bind/unbind calls: the user and the device. */
public class EquipmentTypeEntity extends HttpExchangeEntityBaseEquipment {
    Equipment content;

    public EquipmentTypeEntity(String uuid, int type, String version, String token, String user_id, Equipment content) {
        super(uuid, type, version, token, user_id);
        this.content = content;
    }

    /** A device (or, in the manufacturer list, a device model) as the device service describes it. */
    public static class Equipment {
        public String device_type;
        public String device_name;
        public String manufacture;
        public String device_sn;
    }
}
