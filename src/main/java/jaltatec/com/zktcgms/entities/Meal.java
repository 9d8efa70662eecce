/*
 * Stores the meals the user logs and syncs them with the server. Edits go through saveToDb, and
 * delete keeps the row as a deleted, unsent tombstone. uploadMeal batches every unsent row of the
 * current user into at most one create/update request and one delete request. After a successful
 * request, markSent re-reads each row and marks it sent only if it still matches what was sent, so
 * edits made while the request ran go out next time. getWarnMessage gates saving, and equalTo
 * compares the editable content for that check.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.DuidEntity;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.MealUpEntity;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.service.MealService;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A meal record: type (dictionary "meal_type" key), time, food items, photo paths. */
@DatabaseTable(tableName = "Meal")
public class Meal implements IEntity {
    @DatabaseField(id = true)
    private String meal_duid;
    @DatabaseField
    private String user_id;
    /**
     * Null means no type has been chosen yet, which getWarnMessage reports first.
     */
    @DatabaseField
    private Integer meal_type;
    @DatabaseField
    private Date meal_time;
    /**
     * Kept in one serialized column, so MealItem must stay Serializable and compatible with rows
     * already stored.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<MealItem> meal_items = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> picFileList = new ArrayList<>();
    @DatabaseField
    private String remark;
    /**
     * False puts the row into uploadMeal's query; markSent sets it to true after a matching upload
     * succeeds.
     */
    @DatabaseField
    private boolean isSend;
    /**
     * Soft delete: the row is kept until its deletion has been sent.
     */
    @DatabaseField
    private boolean isDeleted;

    public Meal() {
    }

    public Meal(String user_id, String meal_duid, Integer meal_type, Date meal_time, List<MealItem> meal_items) {
        this.user_id = user_id;
        this.meal_duid = meal_duid;
        this.meal_type = meal_type;
        this.meal_time = meal_time;
        // Copies the items; picFileList keeps its empty default.
        setMeal_items(meal_items);
    }

    @Override
    public String getEntityDuid() {
        return meal_duid;
    }

    public String getMeal_duid() {
        return meal_duid;
    }

    public String getUser_id() {
        return user_id;
    }

    public Integer getMeal_type() {
        return meal_type;
    }

    public void setMeal_type(Integer meal_type) {
        this.meal_type = meal_type;
    }

    public Date getMeal_time() {
        return meal_time;
    }

    public void setMeal_time(Date meal_time) {
        this.meal_time = meal_time;
    }

    public String getMeal_time_display() {
        return Sport.formatTime(meal_time);
    }

    public List<MealItem> getMeal_items() {
        // Replaces null with an empty list, so callers and equalTo never see null.
        if (meal_items == null) meal_items = new ArrayList<>();
        return meal_items;
    }

    public void setMeal_items(List<MealItem> items) {
        meal_items = items == null ? new ArrayList<MealItem>() : new ArrayList<>(items);
    }

    public List<String> getPicFileList() {
        if (picFileList == null) picFileList = new ArrayList<>();
        return picFileList;
    }

    public void setPicFileList(List<String> list) {
        picFileList = list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean getIsSend() {
        return isSend;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /** Message for the first missing or wrong field, or null when the meal can be saved. */
    public String getWarnMessage() {
        if (meal_type == null) return "请选择饮食类型";
        if (meal_time == null) return "请选择用餐时间";
        // Allows one hour of slack (3,600,000 ms): a time 30 minutes ahead passes, while one 2
        // hours ahead is rejected.
        if (meal_time.getTime() > System.currentTimeMillis() + 3600 * 1000L) return "请不要选择将来的时间";
        // Checked last, so a missing type or time is reported before missing food.
        if (getMeal_items().isEmpty()) return "请添加食物";
        return null;
    }

    public boolean isValid() {
        return getWarnMessage() == null;
    }

    /** Same user-editable content: type, time (to the second), remark, photos and items. */
    public boolean equalTo(Meal o) {
        // The sizes are checked first, so the index loop below cannot run past the other list;
        // isSend, isDeleted and user_id are not compared.
        if (o == null || !Sport.same(meal_type, o.meal_type) || !Sport.sameTime(meal_time, o.meal_time)
                || !Sport.sameText(remark, o.remark) || !getPicFileList().equals(o.getPicFileList())
                || getMeal_items().size() != o.getMeal_items().size()) return false;
        for (int i = 0; i < meal_items.size(); i++) {
            // Items must match in the same order, so the same foods in another order count as a
            // change.
            if (!meal_items.get(i).sameAs(o.meal_items.get(i))) return false;
        }
        return true;
    }

    /** Flags the meal deleted and unsent and stores it; uploadMeal() then sends the deletion. */
    public void delete() {
        isDeleted = true;
        isSend = false;
        // Goes through the same upsert as edits, so a meal that was never saved is inserted as a
        // deleted row.
        saveToDb();
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    public static Meal getMealFromId(String duid) {
        // A null id returns null without a query.
        return duid == null ? null : DatabaseHelper.find(Meal.class, duid);
    }

    private static Dao<Meal, String> dao() throws SQLException {
        return DatabaseHelper.dao(Meal.class);
    }

    /** Sends the current user's unsent meals (deleted ones by duid to the delete endpoint), async. */
    public static void uploadMeal() {
        UserProfile user = AppConfigUtil.getUSERPROFILE();
        // Without a user id the query cannot be limited to one user, so nothing is sent.
        if (user == null || user.getUser_id() == null) return;
        List<Meal> updated = new ArrayList<>();
        List<Meal> deleted = new ArrayList<>();
        List<String> deletedIds = new ArrayList<>();
        try {
            // Each unsent row goes into exactly one batch, chosen by its deleted flag.
            for (Meal m : dao().queryBuilder().where().eq("user_id", user.getUser_id())
                    .and().eq("isSend", false).query()) {
                (m.isDeleted ? deleted : updated).add(m);
                if (m.isDeleted) deletedIds.add(m.meal_duid);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query sends nothing, and all rows stay unsent.
            return;
        }
        MealService service = new ZionHttpClient().getMealService();
        String version = AppConfigUtil.getVersion();
        // Empty batches are skipped, so a run with nothing pending makes no request.
        if (!updated.isEmpty()) {
            // Updates carry whole meals and deletes carry only ids, but each callback gets the
            // full Meal snapshots so it can compare them with the database.
            service.createOrUpdateMeal(new MealUpEntity(UUID.randomUUID().toString(), 0, version,
                    user.getToken(), updated)).enqueue(markSent(updated));
        }
        if (!deleted.isEmpty()) {
            service.deleteMeal(new DuidEntity(UUID.randomUUID().toString(), 0, version,
                    user.getToken(), deletedIds)).enqueue(markSent(deleted));
        }
    }

    /** On success flags each sent row as sent, unless it was changed again meanwhile. */
    private static Callback<HttpExchangeEntityBase> markSent(final List<Meal> sent) {
        return new Callback<HttpExchangeEntityBase>() {
            @Override
            public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
                // Boolean.TRUE.equals treats a null success flag as failure; on any failure the
                // rows stay unsent, so the next uploadMeal sends them again.
                if (response.isSuccessful() && response.body() != null && Boolean.TRUE.equals(response.body().getSuccess())) {
                    for (Meal m : sent) {
                        // Re-read, because the row may have changed while the request ran.
                        Meal now = getMealFromId(m.meal_duid);
                        // Example: if the user edits the remark during the upload, equalTo fails
                        // and the row stays unsent, so the newer version goes out next time. A row
                        // deleted after its update was sent also stays unsent, because its deleted
                        // flag differs.
                        if (now != null && !now.isSend && now.isDeleted == m.isDeleted && now.equalTo(m)) {
                            now.setIsSend(true);
                            now.saveToDb();
                        }
                    }
                } else {
                    AppConfigUtil.log_d("wy", "饮食上传失败：" + response.code());
                }
            }

            @Override
            public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
                // Network errors are only logged, and the rows stay unsent.
                AppConfigUtil.log_d("wy", "饮食上传失败：" + t.getMessage());
            }
        };
    }
}
