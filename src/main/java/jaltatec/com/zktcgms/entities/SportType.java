/*
 * Stores the intensity levels used by sport records, each with a description and a calorie rate
 * per minute, in the SportType table. Rows are keyed by duid, which saveToDb derives from the
 * intensity when it is unset, and getAllSportType reads them back sorted.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jaltatec.com.zktcgms.db.DatabaseHelper;

/** Sport intensity definition (1 light, 2 medium, 3 heavy) with its calorie rate. */
@DatabaseTable(tableName = "SportType")
public class SportType {
    /**
     * Set from sport_intensity on first save, so intensity 2 is saved under "2", and a second type
     * with the same intensity gets the same id.
     */
    @DatabaseField(id = true)
    private String duid;
    @DatabaseField
    private Integer sport_intensity;
    @DatabaseField
    private String description;
    @DatabaseField
    private Double calary_per_min;

    public SportType() {
    }

    public SportType(Integer sport_intensity, String description, Double calary_per_min) {
        this.sport_intensity = sport_intensity;
        this.description = description;
        this.calary_per_min = calary_per_min;
    }

    public Integer getSport_intensity() {
        return sport_intensity;
    }

    public String getDescription() {
        return description;
    }

    public Double getCalary_per_min() {
        return calary_per_min;
    }

    private static Dao<SportType, String> dao() throws SQLException {
        return DatabaseHelper.dao(SportType.class);
    }

    public void saveToDb() {
        // A null intensity gives the id "null", because String.valueOf picks the Object overload
        // for an Integer.
        if (duid == null) duid = String.valueOf(sport_intensity);
        DatabaseHelper.save(this);
    }

    /** Stored types ordered by intensity (light, medium, heavy); empty list when none. */
    public static List<SportType> getAllSportType() {
        try {
            // Sorts ascending by sport_intensity; a query error is printed and yields an empty
            // list, so callers never get null.
            return dao().queryBuilder().orderBy("sport_intensity", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
