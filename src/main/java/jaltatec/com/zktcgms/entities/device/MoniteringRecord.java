/*
 * Stores a monitoring session as an ORMLite row, syncs it with the server, and answers questions
 * about the session's readings, which are stored as AverageGlucose rows. uploadMonitorRecords
 * sends each unsent session of the current user as its own bind or unbind request. isSend is set
 * later by the asynchronous reply handler in DuidListExchangeEntity. getCGMNumber and
 * getMissingAGRange both query the AverageGlucose rows whose moniteringRecordId equals this
 * record's duid; the second finds gaps in their dataIndex values.
 */
package jaltatec.com.zktcgms.entities.device;

import com.j256.ormlite.dao.Dao;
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
import jaltatec.com.zktcgms.entities.httpEntities.MonitoringRecordExchangeEntity;
import jaltatec.com.zktcgms.service.CGMService;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** One CGM monitoring session of a transmitter and sensor; status 0 prepared, 1 monitoring, 2 ended. */
@DatabaseTable
public class MoniteringRecord {
    @DatabaseField(id = true)
    String duid;
    @DatabaseField
    String user_id;
    @DatabaseField
    String emmitId;
    @DatabaseField
    String emmitName;
    @DatabaseField
    String sensorId;
    @DatabaseField
    String sensorBatchId;
    @DatabaseField
    int status;
    @DatabaseField
    Date bindingTime;
    @DatabaseField
    Date morniterStartTime;
    @DatabaseField
    Date morniterEndTime;
    @DatabaseField
    int prepareTimeInMinute;
    @DatabaseField
    boolean isSend;

    /**
     * ORMLite builds objects through this no-argument constructor when it reads rows from the
     * database.
     */
    MoniteringRecord() {
    }

    /**
     * Leaves isSend false and prepareTimeInMinute 0, so a new record counts as unsent until a
     * successful upload marks it.
     */
    public MoniteringRecord(String duid, String user_id, String emmitId, String emmitName, String sensorId, String sensorBatchId,
                            int status, Date bindingTime, Date morniterStartTime, Date morniterEndTime) {
        this.duid = duid;
        this.user_id = user_id;
        this.emmitId = emmitId;
        this.emmitName = emmitName;
        this.sensorId = sensorId;
        this.sensorBatchId = sensorBatchId;
        this.status = status;
        this.bindingTime = bindingTime;
        this.morniterStartTime = morniterStartTime;
        this.morniterEndTime = morniterEndTime;
    }

    private static Dao<MoniteringRecord, String> dao() throws SQLException {
        return DatabaseHelper.dao(MoniteringRecord.class);
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    /** Sends the user's unsent records: ended ones (status 2) to /cgms/device/unbind/, the others to /cgms/device/bind/. */
    public static void uploadMonitorRecords() {
        // Without a logged-in profile there is no user_id or token, so nothing is sent.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        try {
            // The service and the token are fetched once and reused for every record in the loop.
            CGMService service = new ZionHttpClient().getCGMService();
            String token = AppConfigUtil.getUSERPROFILE().getToken();
            for (MoniteringRecord r : dao().queryBuilder().where().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id())
                    .and().eq("isSend", false).query()) {
                // Each record gets its own request with a fresh uuid and type 0, so a failed
                // request leaves only that record unsent.
                MonitoringRecordExchangeEntity body = new MonitoringRecordExchangeEntity(UUID.randomUUID().toString(), 0,
                        AppConfigUtil.getVersion(), token, r);
                // On success only this record's duid is marked. The exception is a reply that is a
                // DuidListExchangeEntity with content; its list then decides which ids are marked.
                DuidListExchangeEntity.markSentOnSuccess(r.status == 2 ? service.unbindDevice(body) : service.bindDevice(body),
                        dao(), Collections.singletonList(r.duid));
            }
        } catch (SQLException e) {
            // Only database errors are caught here; network failures are logged by the callback.
            AppConfigUtil.log_d("wy", "uploadMonitorRecords: " + e);
        }
    }

    /** Number of readings of this record in the database. */
    public int getCGMNumber() {
        try {
            // countOf yields a long, which is cast to int.
            return (int) AverageGlucose.dao().queryBuilder().where().eq("moniteringRecordId", duid).countOf();
        } catch (SQLException e) {
            // A database error also yields 0, so a result of 0 does not prove the record has no
            // readings.
            return 0;
        }
    }

    /**
     * Runs of dataIndex values in [1, allCount] that have no reading of this record, oldest first.
     * Each element is {count, fromIndex}, the argument order of RequestBean.getNDFI(count, from).
     */
    public List<Integer[]> getMissingAGRange(int allCount) throws SQLException {
        // Index 0 is unused, so each array position equals a dataIndex value; an allCount of 0
        // gives an empty list.
        boolean[] have = new boolean[allCount + 1];
        // Only the dataIndex column is selected, so the other fields of these objects are left
        // unset.
        for (AverageGlucose ag : AverageGlucose.dao().queryBuilder().selectColumns("dataIndex")
                .where().eq("moniteringRecordId", duid).query()) {
            // Indexes outside [1, allCount] are ignored, and a duplicate index just sets the same
            // flag again.
            if (ag.dataIndex >= 1 && ag.dataIndex <= allCount) have[ag.dataIndex] = true;
        }
        List<Integer[]> ranges = new ArrayList<>();
        for (int i = 1; i <= allCount; i++) {
            if (have[i]) continue;
            int from = i;
            while (i <= allCount && !have[i]) i++;
            ranges.add(new Integer[]{i - from, from});
        }
        return ranges;
    }

    public String getDuid() {
        return duid;
    }

    public String getUser_id() {
        return user_id;
    }

    public int getStatus() {
        return status;
    }

    public Date getMorniterStartTime() {
        return morniterStartTime;
    }

    public String getEmmitId() {
        return emmitId;
    }

    public String getEmmitName() {
        return emmitName;
    }

    public String getSensorId() {
        return sensorId;
    }

    public String getSensorBatchId() {
        return sensorBatchId;
    }

    public Date getBindingTime() {
        return bindingTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMorniterStartTime(Date morniterStartTime) {
        this.morniterStartTime = morniterStartTime;
    }

    /**
     * Takes epoch milliseconds, unlike setMorniterStartTime, which takes a Date.
     */
    public void setMorniterEndTime(long morniterEndTime) {
        this.morniterEndTime = new Date(morniterEndTime);
    }

    public void setPrepareTimeInMinute(int prepareTimeInMinute) {
        this.prepareTimeInMinute = prepareTimeInMinute;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
