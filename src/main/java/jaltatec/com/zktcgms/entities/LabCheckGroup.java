/*
 * Keeps the catalogue of lab check groups and their items; downloadAll fills it from the server,
 * and static lookups read it. Each group is stored with its items serialized into its own row.
 * Each item is also written to the LabCheckItem table, so getCheckItemFromDuid can find it by id
 * alone. The lookups swallow SQLException and answer with an empty list or null.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.LabCheckGroupListEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A group of lab tests (e.g. 血常规) with its items, downloaded from /examine/api/item/download/. */
@DatabaseTable
public class LabCheckGroup {
    @DatabaseField(id = true)
    String group_id;
    @DatabaseField
    String group_name;
    /**
     * Serialized into one column, so LabCheckItem must stay Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<LabCheckItem> items = new ArrayList<>();

    private static Dao<LabCheckGroup, String> dao() throws SQLException {
        return DatabaseHelper.dao(LabCheckGroup.class);
    }

    public static List<LabCheckGroup> getAllLabCheckGroups() {
        try {
            return dao().queryForAll();
        } catch (SQLException e) {
            // The exception is dropped without logging, so callers cannot tell an error from an
            // empty catalogue.
            return new ArrayList<>();
        }
    }

    public static LabCheckGroup getGroupFromId(String group_id) {
        return DatabaseHelper.find(LabCheckGroup.class, group_id);
    }

    public static LabCheckGroup getExampleGroupFromName(String name) {
        try {
            // Matches the exact name; if several groups share the name, the query's first row
            // wins. Returns null when none matches.
            return dao().queryBuilder().where().eq("group_name", name).queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    public static LabCheckItem getCheckItemFromDuid(String item_id) {
        return DatabaseHelper.find(LabCheckItem.class, item_id);
    }

    public static void downloadAll() {
        downloadAll(null);
    }

    /** Downloads all groups with their items and stores them (groups the server drops are kept for old exams), then runs onDone. */
    public static void downloadAll(final Runnable onDone) {
        // Without a logged-in user no request is made and onDone never runs.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        // The request runs asynchronously; nothing is stored until the response arrives.
        new ZionHttpClient().getExamineService().getLabCheckInfo(new HttpExchangeEntityBase(UUID.randomUUID().toString(), 0,
                AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken())).enqueue(new Callback<LabCheckGroupListEntity>() {
            @Override
            public void onResponse(Call<LabCheckGroupListEntity> call, Response<LabCheckGroupListEntity> response) {
                LabCheckGroupListEntity body = response.body();
                // An empty or unsuccessful reply stores nothing and also skips onDone.
                if (body == null || !body.getSuccess() || body.getContent() == null) return;
                try {
                    for (LabCheckGroup group : body.getContent()) {
                        // A group sent without items is stored with an empty list, so neither the
                        // item loop nor getItems callers meet null.
                        if (group.items == null) group.items = new ArrayList<>();
                        dao().createOrUpdate(group);
                        // Items are upserted by item_id, so an id that appears in two groups keeps
                        // the values of the last group written.
                        for (LabCheckItem item : group.items) DatabaseHelper.dao(LabCheckItem.class).createOrUpdate(item);
                    }
                } catch (SQLException e) {
                    AppConfigUtil.log_d("wy", "LabCheckGroup.downloadAll: " + e);
                }
                // Runs even when a SQLException stopped the storing partway.
                if (onDone != null) onDone.run();
            }

            @Override
            public void onFailure(Call<LabCheckGroupListEntity> call, Throwable t) {
                // Network failures are only logged; onDone does not run.
                AppConfigUtil.log_d("wy", "检查项目下载失败：" + t);
            }
        });
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public List<LabCheckItem> getItems() {
        return items;
    }
}
