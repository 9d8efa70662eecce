/*
 * Describes one lab test as the server sends it; its rows live in their own table and are also
 * serialized inside the group's row.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** A lab test of a LabCheckGroup; type 1 = decimal value, 2 = free text, others are not entered. */
@DatabaseTable
public class LabCheckItem implements Serializable {
    @DatabaseField(id = true)
    String item_id;
    @DatabaseField
    String name_cn;
    @DatabaseField
    String unit;
    /**
     * A value of 1 makes Examine.checkValidity require a parseable number.
     */
    @DatabaseField
    int type;
    /**
     * Nullable; getSort_rank reports a missing rank as 0.
     */
    @DatabaseField
    Integer sort_rank;

    public String getItem_id() {
        return item_id;
    }

    public String getName_cn() {
        return name_cn;
    }

    public String getUnit() {
        return unit;
    }

    public int getType() {
        return type;
    }

    public Integer getSort_rank() {
        return sort_rank == null ? 0 : sort_rank;
    }
}
