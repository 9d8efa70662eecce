package jaltatec.com.zktcgms.entities;

/** A medicine of the catalogue, or one line of a MediRecord (is_taken: taken at that time). */
public class Medicine extends MedicineBase {
    Boolean is_taken;

    public Boolean getIs_taken() {
        return Boolean.TRUE.equals(is_taken);
    }
}
