/*
 * Holds one entered lab value, with the id and unit copied from a LabCheckItem at creation, and is
 * serialized into its Examine row.
 */
package jaltatec.com.zktcgms.entities;

import java.io.Serializable;

/** One lab value of an exam; item_id is a LabCheckItem id. */
public class ExamineItem implements Serializable {
    String item_id;
    /**
     * Null until set; Examine.checkValidity treats an empty value as not entered.
     */
    String value;
    String unit;

    public ExamineItem(LabCheckItem item) {
        item_id = item.getItem_id();
        unit = item.getUnit();
    }

    public String getItem_id() {
        return item_id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }
}
