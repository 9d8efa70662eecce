/*
 * Opens the app's SQLite database through ORMLite, creates a table for each entity class in
 * TABLES, and hands out string-keyed DAOs. The static dao, save and find helpers let entity
 * classes reach storage without holding a helper themselves. They fetch the helper from
 * AppConfigUtil with the application context, so they work only once that context is available.
 * save and find print SQLExceptions instead of throwing, so callers see a failure only as a
 * missing row or a null result.
 */
package jaltatec.com.zktcgms.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Examine;
import jaltatec.com.zktcgms.entities.LabCheckGroup;
import jaltatec.com.zktcgms.entities.LabCheckItem;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.MedicalPlan;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.SportType;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

/** ORMLite helper: one table per persisted entity. */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String DB_NAME = "zktcgms.db";
    /**
     * Raising this value makes SQLite call onUpgrade, which drops and recreates every table in
     * TABLES, so all stored rows are lost, including ones not yet uploaded.
     */
    public static final int DB_VERSION = 1;
    /**
     * A class missing from this array gets no table, and its DAO queries fail; onCreate and
     * onUpgrade both walk it in this order.
     */
    private static final Class<?>[] TABLES = {UserProfile.class, DictItem.class, Sport.class,
            SportType.class, Meal.class, Examine.class, LabCheckGroup.class, LabCheckItem.class,
            MediRecord.class, MedicalPlan.class, AverageGlucose.class, MoniteringRecord.class};

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> c : TABLES) {
                // IfNotExists keeps the call harmless when a table already exists.
                TableUtils.createTableIfNotExists(connectionSource, c);
            }
        } catch (SQLException e) {
            // Rethrown unchecked because the override cannot throw SQLException, so opening the
            // database fails instead of going on with tables missing.
            throw new RuntimeException("创建数据表失败", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> c : TABLES) {
                // The true argument makes ORMLite ignore errors, such as a table that does not
                // exist yet.
                TableUtils.dropTable(connectionSource, c, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("升级数据表失败", e);
        }
        // Recreates the now empty tables; no data is carried across versions.
        onCreate(database, connectionSource);
    }

    public Dao<UserProfile, String> getUserProfileStringDao() throws SQLException {
        return getDao(UserProfile.class);
    }

    public Dao<DictItem, String> getDictItemStringDao() throws SQLException {
        return getDao(DictItem.class);
    }

    public Dao<MoniteringRecord, String> getMoniteringRecordStringDao() throws SQLException {
        return getDao(MoniteringRecord.class);
    }

    /** The app helper's DAO of an entity class. */
    public static <T> Dao<T, String> dao(Class<T> c) throws SQLException {
        // The id type is fixed to String, so use this only for entity classes whose id field is a
        // String.
        return AppConfigUtil.getDatabaseHelper(AppConfigUtil.getApplicationContext()).getDao(c);
    }

    /** Stores the entity (createOrUpdate); an SQLException is printed. */
    @SuppressWarnings("unchecked")
    public static <T> void save(T entity) {
        try {
            // The DAO is picked by the entity's runtime class; a null entity throws
            // NullPointerException here, which the catch does not cover.
            dao((Class<T>) entity.getClass()).createOrUpdate(entity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** The row with that id, null when none or on SQLException (printed). */
    public static <T> T find(Class<T> c, String id) {
        try {
            return dao(c).queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
