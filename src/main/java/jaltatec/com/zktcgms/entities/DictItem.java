package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jaltatec.com.zktcgms.db.DatabaseHelper;

/** Dictionary row (type/key/value/rank); keys are numeric strings. Id is type + "_" + key. */
@DatabaseTable(tableName = "DictItem")
public class DictItem {
    @DatabaseField(id = true)
    private String duid;
    @DatabaseField
    private String type;
    @DatabaseField
    private String key;
    @DatabaseField
    private String value;
    @DatabaseField
    private int rank;

    public DictItem() {
    }

    public DictItem(String type, String key, String value, int rank) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.rank = rank;
        this.duid = type + "_" + key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getRank() {
        return rank;
    }

    static Dao<DictItem, String> dao() throws SQLException {
        return DatabaseHelper.dao(DictItem.class);
    }

    /** Stores the row; items parsed from the server get their id here. */
    public void saveToDb() {
        duid = type + "_" + key;
        DatabaseHelper.save(this);
    }

    /** All items of a type, ordered by rank; empty list when none or on error. */
    public static List<DictItem> getItemsFromType(String type) {
        try {
            return dao().queryBuilder().orderBy("rank", true).where().eq("type", type).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
