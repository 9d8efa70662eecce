/*
 * Keeps one exercise record as an ORMLite row, with display, validation and comparison helpers and
 * an upload to the server. Edits set fields, and saveToDb writes the row. Deleting only sets the
 * flag and clears isSend, so uploadSport later sends the row to the delete endpoint. uploadSport
 * splits the current user's unsent rows into an update batch and a delete batch and sends each one
 * asynchronously with Retrofit. On success, markSent re-reads each row and sets isSend only if the
 * stored row still matches what was sent, so an edit made while the request was in flight stays
 * pending.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.HttpExchangeEntityBase;
import jaltatec.com.zktcgms.entities.httpEntities.SportUpEntity;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.service.SportService;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** A sport record: start time, length in minutes and intensity (1-3). */
@DatabaseTable(tableName = "Sport")
public class Sport implements IEntity {
    @DatabaseField(id = true)
    private String duid;
    @DatabaseField
    private String user_id;
    @DatabaseField
    private Integer sport_intensity;
    @DatabaseField
    private Date start_time;
    /**
     * Length in minutes; checkValidity requires it to be above zero.
     */
    @DatabaseField
    private Integer long_time;
    @DatabaseField
    private String remark;
    @DatabaseField
    private boolean isSend;
    @DatabaseField
    private boolean isDeleted;

    public Sport() {
    }

    public Sport(String user_id, String duid, Integer sport_intensity, Date start_time, Integer long_time) {
        this.user_id = user_id;
        this.duid = duid;
        this.sport_intensity = sport_intensity;
        this.start_time = start_time;
        this.long_time = long_time;
    }

    @Override
    public String getEntityDuid() {
        return duid;
    }

    public String getDuid() {
        return duid;
    }

    public String getUser_id() {
        return user_id;
    }

    public Integer getSport_intensity() {
        return sport_intensity;
    }

    public void setSport_intensity(Integer sport_intensity) {
        this.sport_intensity = sport_intensity;
    }

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Integer getLong_time() {
        return long_time;
    }

    public void setLong_time(Integer long_time) {
        this.long_time = long_time;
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

    /** A deletion is a change the server has not seen yet. */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        if (isDeleted) isSend = false;
    }

    /** "yyyy-MM-dd HH:mm", or "" when unset. */
    public String getStart_time_display() {
        return formatTime(start_time);
    }

    /** e.g. "30分钟", "1小时", "1小时30分钟"; "" when unset. */
    public String getLong_time_display() {
        if (long_time == null) return "";
        // Splits into whole hours and leftover minutes; under 60 only minutes are shown, so 0
        // shows "0分钟".
        int h = long_time / 60, m = long_time % 60;
        if (h == 0) return m + "分钟";
        return h + "小时" + (m == 0 ? "" : m + "分钟");
    }

    /** Message for the first missing or wrong field, or null when the record can be saved. */
    public String checkValidity() {
        if (start_time == null) return "请选择运动时间";
        if (long_time == null || long_time <= 0) return "请选择运动时长";
        if (sport_intensity == null) return "请选择运动强度";
        // Allows up to two hours ahead of the clock. The checks run in order, so the message
        // returned is the first one that fails, and this check runs only once the three fields are
        // set, which also keeps getTime from meeting a null.
        if (start_time.getTime() > System.currentTimeMillis() + 2 * 3600 * 1000L) return "请不要选择未来的时间！";
        return null;
    }

    /** Same user-editable content (time to the second, length, intensity, remark). */
    public boolean equalTo(Sport o) {
        // Compares content only, not duid, user_id or the flags; markSent checks isDeleted
        // separately.
        return o != null && sameTime(start_time, o.start_time) && same(long_time, o.long_time)
                && same(sport_intensity, o.sport_intensity) && sameText(remark, o.remark);
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    public static Sport getSportById(String duid) {
        return duid == null ? null : DatabaseHelper.find(Sport.class, duid);
    }

    private static Dao<Sport, String> dao() throws SQLException {
        return DatabaseHelper.dao(Sport.class);
    }

    /** Sends the current user's unsent sports (deleted ones to the delete endpoint), async. */
    public static void uploadSport() {
        UserProfile user = AppConfigUtil.getUSERPROFILE();
        if (user == null || user.getUser_id() == null) return;
        List<Sport> updated = new ArrayList<>();
        List<Sport> deleted = new ArrayList<>();
        try {
            // Selects only rows flagged unsent; a deleted row goes to the delete batch whether or
            // not it was ever uploaded.
            for (Sport s : dao().queryBuilder().where().eq("user_id", user.getUser_id())
                    .and().eq("isSend", false).query()) {
                (s.isDeleted ? deleted : updated).add(s);
            }
        } catch (SQLException e) {
            // On a read error nothing is sent, and the rows stay unsent for a later call.
            e.printStackTrace();
            return;
        }
        SportService service = new ZionHttpClient().getSportService();
        if (!updated.isEmpty()) {
            // The two requests are independent, so one may succeed while the other fails.
            service.createOrUpdateSport(upEntity(user, updated)).enqueue(markSent(updated));
        }
        if (!deleted.isEmpty()) {
            service.deleteSport(upEntity(user, deleted)).enqueue(markSent(deleted));
        }
    }

    private static SportUpEntity upEntity(UserProfile user, List<Sport> list) {
        // Each request carries a fresh random UUID along with the app version and the user's
        // token.
        return new SportUpEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), user.getToken(), list);
    }

    /** On success flags each sent row as sent, unless it was changed again meanwhile. */
    private static Callback<HttpExchangeEntityBase> markSent(final List<Sport> sent) {
        return new Callback<HttpExchangeEntityBase>() {
            @Override
            public void onResponse(Call<HttpExchangeEntityBase> call, Response<HttpExchangeEntityBase> response) {
                // Success needs an HTTP 2xx status, a body and its success flag set to true;
                // anything else leaves every row unsent.
                if (response.isSuccessful() && response.body() != null && Boolean.TRUE.equals(response.body().getSuccess())) {
                    for (Sport s : sent) {
                        Sport now = getSportById(s.duid);
                        // Re-reads the row. If it was removed, already marked, deleted or
                        // restored, or edited since the snapshot in sent, it is left unsent so its
                        // newer state goes up next time.
                        if (now != null && !now.isSend && now.isDeleted == s.isDeleted && now.equalTo(s)) {
                            now.setIsSend(true);
                            now.saveToDb();
                        }
                    }
                } else {
                    AppConfigUtil.log_d("wy", "运动上传失败：" + response.code());
                }
            }

            @Override
            public void onFailure(Call<HttpExchangeEntityBase> call, Throwable t) {
                // A network failure is only logged, and the rows stay unsent.
                AppConfigUtil.log_d("wy", "运动上传失败：" + t.getMessage());
            }
        };
    }

    static String formatTime(Date d) {
        // Builds a new SimpleDateFormat per call, so concurrent callers share no formatter (the
        // class is not thread-safe); it uses the device locale.
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(d);
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static boolean sameText(String a, String b) {
        // A null remark and "" count as the same remark.
        return same(a == null ? "" : a, b == null ? "" : b);
    }

    static boolean sameTime(Date a, Date b) {
        // Compares whole seconds, so 10:00:00.200 and 10:00:00.900 match; two nulls match, and one
        // null does not.
        return a == null || b == null ? a == b : a.getTime() / 1000 == b.getTime() / 1000;
    }
}
