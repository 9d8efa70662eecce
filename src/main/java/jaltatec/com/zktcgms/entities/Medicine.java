package jaltatec.com.zktcgms.entities;

/** A medicine of the catalogue, or one line of a MediRecord (is_taken: taken at that time). */
public class Medicine extends MedicineBase {
    Boolean is_taken;

    public Medicine() {
    }

    /** A taken line of a record: name, type (1 medicine, 2 insulin), amount and unit. */
    public Medicine(String medicant_name, Integer medicant_type, Double taking_amount, String taking_unit) {
        this.medicant_name = medicant_name;
        this.medicant_type = medicant_type;
        this.taking_amount = taking_amount;
        this.taking_unit = taking_unit;
        is_taken = true;
    }

    public Boolean getIs_taken() {
        return Boolean.TRUE.equals(is_taken);
    }
}
