/*
 * Stores medicine intake records and syncs them with the server. saveToDb upserts the row, and
 * setIsDeleted turns it into a deleted, unsent tombstone. uploadMRs sends each unsent record of
 * the current user in its own request, to either the delete or the create/update endpoint. equalTo
 * compares what the user can edit, down to the minute.
 */
package jaltatec.com.zktcgms.entities;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.DuidListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicineRecordEntity;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.service.MedicineService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** A medicine/insulin intake: the medicines taken at taking_time, with a remark. */
@DatabaseTable
public class MediRecord implements IEntity {
    @DatabaseField(id = true)
    String duid;
    @DatabaseField
    String user_id;
    @DatabaseField
    Date taking_time;
    @DatabaseField
    String remark;
    /**
     * Kept in one serialized column, so the Medicine objects must be Serializable for the row to
     * be stored.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<Medicine> items = new ArrayList<>();
    /**
     * False keeps the row in uploadMRs' query.
     */
    @DatabaseField
    boolean isSend;
    /**
     * Soft delete: the row stays so that the deletion can be uploaded.
     */
    @DatabaseField
    boolean isDeleted;

    MediRecord() {
    }

    public MediRecord(String user_id, String duid, Date taking_time, String remark, List<Medicine> items) {
        this.user_id = user_id;
        this.duid = duid;
        this.taking_time = taking_time;
        this.remark = remark;
        // Copies the list, so later changes to the caller's list do not reach this record.
        setItems(items);
    }

    private static Dao<MediRecord, String> dao() throws SQLException {
        return DatabaseHelper.dao(MediRecord.class);
    }

    public static MediRecord queryById(String duid) {
        return DatabaseHelper.find(MediRecord.class, duid);
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    /** Sends every unsent record of the current user: deleted ones to delete, the others to create_or_update. */
    public static void uploadMRs() {
        // Without a logged-in user nothing is queried or sent.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        try {
            MedicineService service = new ZionHttpClient().getMedicineService();
            String token = AppConfigUtil.getUSERPROFILE().getToken();
            for (MediRecord r : dao().queryBuilder().where().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id())
                    .and().eq("isSend", false).query()) {
                // Each record gets its own request with a fresh random UUID, and the full record
                // goes to both endpoints.
                MedicineRecordEntity body = new MedicineRecordEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token, r);
                // The call goes to DuidListExchangeEntity.markSentOnSuccess together with this DAO
                // and the record's id.
                DuidListExchangeEntity.markSentOnSuccess(r.isDeleted ? service.deleteMedicineRecord(body)
                        : service.create_or_updateMedicineRecord(body), dao(), Collections.singletonList(r.duid));
            }
        } catch (SQLException e) {
            // A failure ends the loop; records not reached stay unsent until the next call.
            AppConfigUtil.log_d("wy", "uploadMRs: " + e);
        }
    }

    /** Same minute, remark and medicines with doses. */
    public boolean equalTo(MediRecord o) {
        // Times are cut to the minute, so records seconds apart can match, and a null remark
        // equals an empty one. Medicines are compared by their Gson JSON, so their order matters.
        return o != null && getTaking_timeDisplay().equals(o.getTaking_timeDisplay())
                && TextUtils.equals(remark == null ? "" : remark, o.remark == null ? "" : o.remark)
                && AppConfigUtil.getGson().toJson(items).equals(AppConfigUtil.getGson().toJson(o.items));
    }

    public String getTaking_timeDisplay() {
        // A null time gives an empty string.
        return Examine.format("yyyy-MM-dd HH:mm", taking_time);
    }

    @Override
    public String getEntityDuid() {
        return duid;
    }

    public String getDuid() {
        return duid;
    }

    public Date getTaking_time() {
        return taking_time;
    }

    public void setTaking_time(Date taking_time) {
        this.taking_time = taking_time;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Medicine> getItems() {
        // Returns the live list, not a copy.
        return items;
    }

    public void setItems(List<Medicine> items) {
        this.items = items == null ? new ArrayList<Medicine>() : new ArrayList<>(items);
    }

    /** Deleting also marks the row unsent (callers do not), so the deletion reaches the server. */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        if (isDeleted) isSend = false;
    }

    public void setIsUpload(boolean isUpload) {
        // Sets the same isSend flag that uploadMRs filters on.
        this.isSend = isUpload;
    }
}
