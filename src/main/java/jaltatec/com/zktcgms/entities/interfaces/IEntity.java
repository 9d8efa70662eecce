package jaltatec.com.zktcgms.entities.interfaces;

/** A user record kept in the profile's lists; the id lets list helpers match copies of one record. */
public interface IEntity {
    String getEntityDuid();
}
