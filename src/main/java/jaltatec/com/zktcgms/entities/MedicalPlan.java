/*
 * Stores one medicine of a user's daily plan as an ORMLite row and uploads the user's pending rows
 * to the server. A new plan copies a catalogue Medicine's fields, takes a random duid and the
 * current profile's user_id, and saveToDb writes it. Each row carries two flags: isDeleted, whose
 * setter also clears isSend, and isSend, which setIsUploaded sets. uploadMedicalPlans reads the
 * current user's rows with isSend false and sends them in at most two requests. It hands each
 * response, with the dao and the duids it sent, to markSentOnSuccess.
 */
package jaltatec.com.zktcgms.entities;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.DuidListExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.MedicalPlanListExchangeEntity;
import jaltatec.com.zktcgms.service.MedicineService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** One medicine of the user's daily plan at taking_time ("HH:mm"). */
@DatabaseTable
public class MedicalPlan extends MedicineBase {
    /**
     * Random UUID string set by the public constructor; the package-private no-argument
     * constructor leaves it null for ORMLite to fill.
     */
    @DatabaseField(id = true)
    String duid;
    @DatabaseField
    String user_id;
    @DatabaseField
    String taking_time;
    @DatabaseField
    boolean isSend;
    @DatabaseField
    boolean isDeleted;

    MedicalPlan() {
    }

    public MedicalPlan(Medicine medicine, String taking_time) {
        copyFrom(medicine);
        this.taking_time = taking_time;
        duid = UUID.randomUUID().toString();
        // With no logged-in profile, user_id stays null, and such a row never matches the user_id
        // filter in uploadMedicalPlans.
        if (AppConfigUtil.getUSERPROFILE() != null) user_id = AppConfigUtil.getUSERPROFILE().getUser_id();
    }

    private static Dao<MedicalPlan, String> dao() throws SQLException {
        return DatabaseHelper.dao(MedicalPlan.class);
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    /** Sends the user's unsent plans: deleted ones in one delete call, the others in one create_or_update call. */
    public static void uploadMedicalPlans() {
        // Without a logged-in profile nothing is read or sent.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        try {
            // The lists are filled in step: each plan goes to kept or deleted and its duid to the
            // matching id list, so each pair describes the same rows.
            List<MedicalPlan> kept = new ArrayList<>(), deleted = new ArrayList<>();
            List<String> keptIds = new ArrayList<>(), deletedIds = new ArrayList<>();
            for (MedicalPlan p : dao().queryBuilder().where().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id())
                    .and().eq("isSend", false).query()) {
                (p.isDeleted ? deleted : kept).add(p);
                (p.isDeleted ? deletedIds : keptIds).add(p.duid);
            }
            MedicineService service = new ZionHttpClient().getMedicineService();
            String token = AppConfigUtil.getUSERPROFILE().getToken();
            // Each request gets its own random UUID, and an empty group sends no request at all.
            if (!kept.isEmpty()) DuidListExchangeEntity.markSentOnSuccess(service.createOrUpdateMedicalPlan(
                    new MedicalPlanListExchangeEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token, kept)), dao(), keptIds);
            if (!deleted.isEmpty()) DuidListExchangeEntity.markSentOnSuccess(service.deleteMedicalPlan(
                    new MedicalPlanListExchangeEntity(UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), token, deleted)), dao(), deletedIds);
        } catch (SQLException e) {
            // A database error is only logged; rows not yet marked stay unsent for a later call.
            AppConfigUtil.log_d("wy", "uploadMedicalPlans: " + e);
        }
    }

    public String getTaking_time() {
        return taking_time;
    }

    public void setTaking_time(String taking_time) {
        this.taking_time = taking_time;
    }

    /** Deleting also marks the row unsent (callers do not), so the deletion reaches the server. */
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
        // Restoring a row (false) leaves isSend as it was.
        if (isDeleted) isSend = false;
    }

    public void setIsUploaded(boolean isUploaded) {
        this.isSend = isUploaded;
    }
}
