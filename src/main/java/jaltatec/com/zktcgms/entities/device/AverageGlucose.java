/*
 * Stores one glucose reading as an ORMLite row keyed by duid, and pushes a user's unsent readings
 * to the server. A new row has isSend false. uploadAGFromAPI selects the current user's unsent
 * rows and sends them together. DuidListExchangeEntity.markSentOnSuccess then sets isSend to true
 * once a successful reply arrives. MoniteringRecord uses the package-private dao() to count and
 * scan readings by moniteringRecordId.
 */
package jaltatec.com.zktcgms.entities.device;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.db.DatabaseHelper;
import jaltatec.com.zktcgms.entities.httpEntities.CGlucoseExchangeEntity;
import jaltatec.com.zktcgms.entities.httpEntities.DuidListExchangeEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** One sensor reading (CGM or Libre): glucoseValue in mmol/L, dataIndex counts from 1 within its monitoring record. */
@DatabaseTable
public class AverageGlucose {
    /**
     * Primary key, so two readings keyed through formDuid with the same record id and index share
     * one key.
     */
    @DatabaseField(id = true)
    String duid;
    @DatabaseField
    String user_id;
    @DatabaseField
    String moniteringRecordId;
    @DatabaseField
    int dataIndex;
    @DatabaseField
    Date collectTime;
    @DatabaseField
    double glucoseValue;
    @DatabaseField
    double electricValue;
    @DatabaseField
    boolean isSend;

    static Dao<AverageGlucose, String> dao() throws SQLException {
        return DatabaseHelper.dao(AverageGlucose.class);
    }

    /**
     * Joins the record id and the index with an underscore: record "R1" with index 5 gives "R1_5".
     */
    public static String formDuid(String moniteringRecordId, int dataIndex) {
        return moniteringRecordId + "_" + dataIndex;
    }

    public void saveToDb() {
        DatabaseHelper.save(this);
    }

    /** Pushes all unsent readings of the current user to /cgms/data/push/ in one call. */
    public static void uploadAGFromAPI() {
        // Without a logged-in profile there is no user_id or token to send, so nothing is queried.
        if (AppConfigUtil.getUSERPROFILE() == null) return;
        try {
            List<AverageGlucose> list = dao().queryBuilder().where().eq("user_id", AppConfigUtil.getUSERPROFILE().getUser_id())
                    .and().eq("isSend", false).query();
            // An empty list returns before any request is built, so no empty push is sent.
            if (list.isEmpty()) return;
            List<String> ids = new ArrayList<>();
            for (AverageGlucose ag : list) ids.add(ag.duid);
            // The call is queued, not awaited. Rows stay isSend false until the reply arrives, so
            // a call made in the meantime selects them again. If the reply is a
            // DuidListExchangeEntity with content, only the duids in that content are marked.
            DuidListExchangeEntity.markSentOnSuccess(new ZionHttpClient().getCGMService().uploadCG(new CGlucoseExchangeEntity(
                    UUID.randomUUID().toString(), 0, AppConfigUtil.getVersion(), AppConfigUtil.getUSERPROFILE().getToken(), list)), dao(), ids);
        } catch (SQLException e) {
            // Only database errors land here; network failures and unsuccessful replies are logged
            // inside the upload callback.
            AppConfigUtil.log_d("wy", "uploadAGFromAPI: " + e);
        }
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getMoniteringRecordId() {
        return moniteringRecordId;
    }

    public void setMoniteringRecordId(String moniteringRecordId) {
        this.moniteringRecordId = moniteringRecordId;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public Date getCollectTime() {
        return collectTime;
    }

    /**
     * Takes epoch milliseconds and wraps them in a Date, while getCollectTime returns the Date.
     */
    public void setCollectTime(long collectTime) {
        this.collectTime = new Date(collectTime);
    }

    public double getGlucoseValue() {
        return glucoseValue;
    }

    public void setGlucoseValue(double glucoseValue) {
        this.glucoseValue = glucoseValue;
    }

    public void setElectricValue(double electricValue) {
        this.electricValue = electricValue;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
