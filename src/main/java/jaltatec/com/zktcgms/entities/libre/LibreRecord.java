package jaltatec.com.zktcgms.entities.libre;

import java.util.Date;

/** A Libre (OGM) monitoring record of the report server; error is set when a request failed. */
public class LibreRecord {
    public String recordId;
    public String error;
    String deviceSN;
    Date startTime;
    Date endTime;
    Date latestDataTime;

    public String getRecordId() {
        return recordId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getLatestDataTime() {
        return latestDataTime;
    }
}
