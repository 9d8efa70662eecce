/*
 * Stores lab exams locally and queues them for upload. saveToDb writes a row through
 * DatabaseHelper.save, and delete turns it into a deleted, unsent tombstone. uploadExamines sends
 * every unsent row of the logged-in user to either the delete or the create/update endpoint.
 * Chosen group ids, item values and photo paths are kept as serialized blobs in the exam's own
 * row. checkValidity and getGroupsDisplay read the local LabCheckItem and LabCheckGroup rows:
 * without them, item values are not number-checked and group names are left out.
 */
package jaltatec.com.zktcgms.entities;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.ExamineEntity;
import jaltatec.com.zktcgms.entities.httpEntities.DuidListExchangeEntity;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.service.ExamineService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** One exam (lab report): chosen check groups, item values and report photos. */
@DatabaseTable
public class Examine implements IEntity {
    @DatabaseField(id = true)
    String duid;
    @DatabaseField
    String user_id;
    @DatabaseField
    Date done_date;
    /**
     * Kept in one column through Java serialization, so ExamineItem must stay Serializable and
     * compatible with rows already stored.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<ExamineItem> items = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<String> groups = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<String> picFileList = new ArrayList<>();
    /**
     * False marks a row that uploadExamines still has to send; delete resets it to false.
     */
    @DatabaseField
    boolean isSend;
    /**
     * Soft delete: the row is kept so that the deletion can be uploaded.
     */
    @DatabaseField
    boolean isDeleted;

    Examine() {
    }

    public Examine(String user_id, String duid, Date done_date, List<ExamineItem> items, List<String> groups) {
        this.user_id = user_id;
        this.duid = duid;
        this.done_date = done_date;
        // The setters copy the lists, so later changes to the caller's lists do not reach this
        // exam.
        setItems(items);
        setGroups(groups);
    }

    static Dao<Examine, String> dao() throws SQLException {
        return DatabaseHelper.dao(Examine.class);
    }

    public static Examine getExamineFromId(String duid) {
        return DatabaseHelper.find(Examine.class, duid);
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    public void delete() {
        isDeleted = true;
        // Clearing isSend puts the row back into uploadExamines' query, which routes it to the
        // delete endpoint.
        isSend = false;
        saveToDb();
    }

    /** Sends every unsent exam of the current user: deleted ones to delete, the others to upload_or_update. */
    public static void uploadExamines() {
        // Without a logged-in user nothing is queried or sent.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        try {
            ExamineService service = new ZionHttpClient().getExamineService();
            String token = AppConfigUtil.getUSERPROFILE().getToken();
            for (Examine e : dao().queryBuilder().where().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id())
                    .and().eq("isSend", false).query()) {
                // Each exam gets its own request with a fresh random UUID; the same body type
                // carries the full exam to both endpoints.
                ExamineEntity body = new ExamineEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token, e);
                // The call goes to DuidListExchangeEntity.markSentOnSuccess together with this DAO
                // and the exam's id.
                DuidListExchangeEntity.markSentOnSuccess(e.isDeleted ? service.deleteExamine(body)
                        : service.createOrUpdateExamine(body), dao(), Collections.singletonList(e.duid));
            }
        } catch (SQLException e) {
            // A failing query or DAO lookup ends the loop; exams not reached stay unsent until the
            // next call.
            AppConfigUtil.log_d("wy", "uploadExamines: " + e);
        }
    }

    /** A message for the user, or null when the exam can be saved. */
    public String checkValidity() {
        if (groups.isEmpty()) return "请选择检查项目";
        if (done_date == null) return "请选择检查时间";
        // Both sides are yyyy-MM-dd strings with zero-padded, fixed-width fields, so string order
        // is day order. Any time today passes, and any later day is rejected.
        if (getDone_date_display().compareTo(format("yyyy-MM-dd", new Date())) > 0) return "请不要选择将来的时间";
        boolean filled = false;
        for (ExamineItem item : items) {
            // Empty values are skipped and do not count as filled.
            if (TextUtils.isEmpty(item.getValue())) continue;
            LabCheckItem check = LabCheckGroup.getCheckItemFromDuid(item.getItem_id());
            // Only type 1 items are number-checked, and an item id missing from the local
            // LabCheckItem table skips the check but still counts as filled. Example: "6.1"
            // passes, while "6,1" fails with that item's name in the message.
            if (check != null && check.getType() == 1) {
                try {
                    Double.parseDouble(item.getValue());
                } catch (NumberFormatException e) {
                    return check.getName_cn() + "：请输入正确的数值";
                }
            }
            filled = true;
        }
        return filled ? null : "请至少填写一项检查结果";
    }

    /** Same date, groups, item values and photos. */
    public boolean equalTo(Examine o) {
        Gson g = AppConfigUtil.getGson();
        // Dates are compared by day only, and the lists by their Gson JSON, so the order of
        // entries matters; user, isSend and isDeleted are not compared.
        return o != null && getDone_date_display().equals(o.getDone_date_display())
                && g.toJson(groups).equals(g.toJson(o.groups)) && g.toJson(items).equals(g.toJson(o.items))
                && g.toJson(picFileList).equals(g.toJson(o.picFileList));
    }

    static String format(String pattern, Date d) {
        // A null date gives an empty string, so getDone_date_display never returns null, and two
        // exams without dates match on the date.
        return d == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(d);
    }

    public String getDone_date_display() {
        return format("yyyy-MM-dd", done_date);
    }

    /** Names of the chosen groups joined with "，". */
    public String getGroupsDisplay() {
        StringBuilder sb = new StringBuilder();
        for (String id : groups) {
            LabCheckGroup g = LabCheckGroup.getGroupFromId(id);
            // Groups not stored locally are left out rather than shown as ids.
            if (g == null) continue;
            // The full-width comma goes only between names, so a single group yields just its
            // name.
            if (sb.length() > 0) sb.append("，");
            sb.append(g.getGroup_name());
        }
        return sb.toString();
    }

    @Override
    public String getEntityDuid() {
        return duid;
    }

    public String getDuid() {
        return duid;
    }

    public Date getDone_date() {
        return done_date;
    }

    public void setDone_date(Date done_date) {
        this.done_date = done_date;
    }

    public List<ExamineItem> getItems() {
        // Returns the live list, so changes made through it are saved with the exam.
        return items;
    }

    public void setItems(List<ExamineItem> items) {
        this.items = items == null ? new ArrayList<ExamineItem>() : new ArrayList<>(items);
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups == null ? new ArrayList<String>() : new ArrayList<>(groups);
    }

    public List<String> getPicFileList() {
        return picFileList;
    }

    public void setPicFileList(List<String> picFileList) {
        this.picFileList = picFileList == null ? new ArrayList<String>() : new ArrayList<>(picFileList);
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
