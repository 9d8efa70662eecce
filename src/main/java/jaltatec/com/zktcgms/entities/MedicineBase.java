/*
 * Holds the catalogue fields that a Medicine and a MedicalPlan share, stored as columns of each
 * subclass's table, and maps medicant_type to an icon resource. copyFrom lets MedicalPlan take a
 * chosen Medicine's data field by field. The getters expose the fields, and only taking_amount has
 * a setter.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import jaltatec.com.zktcgms.R;

/** Medicine data shared by a catalogue Medicine and a MedicalPlan; medicant_type 1 medicine, 2 insulin, 3 other. */
public abstract class MedicineBase implements Serializable {
    @DatabaseField
    String medicant_id;
    @DatabaseField
    String medicant_name;
    @DatabaseField
    Integer medicant_type;
    @DatabaseField
    String specifications;
    @DatabaseField
    Double taking_amount;
    @DatabaseField
    String taking_unit;
    @DatabaseField
    String icon_url;

    /**
     * Copies all seven fields as references; the values are immutable Strings, Integers and
     * Doubles, so source and copy share no changeable state.
     */
    void copyFrom(MedicineBase m) {
        medicant_id = m.medicant_id;
        medicant_name = m.medicant_name;
        medicant_type = m.medicant_type;
        specifications = m.specifications;
        taking_amount = m.taking_amount;
        taking_unit = m.taking_unit;
        icon_url = m.icon_url;
    }

    public int getTypeImgId() {
        // The null checks keep unboxing from throwing; null, 3 or any other value gets the "other"
        // icon.
        if (medicant_type != null && medicant_type == 1) return R.mipmap.ic_medicine;
        if (medicant_type != null && medicant_type == 2) return R.mipmap.ic_insulin;
        return R.mipmap.ic_medicine_other;
    }

    public String getMedicant_id() {
        return medicant_id;
    }

    public String getMedicant_name() {
        return medicant_name;
    }

    public Integer getMedicant_type() {
        return medicant_type;
    }

    public String getSpecifications() {
        return specifications;
    }

    public Double getTaking_amount() {
        return taking_amount;
    }

    public void setTaking_amount(Double taking_amount) {
        this.taking_amount = taking_amount;
    }

    public String getTaking_unit() {
        return taking_unit;
    }

    public String getIcon_url() {
        return icon_url;
    }
}
