/*
 * Wraps one MoniteringRecord in the shared envelope. MoniteringRecord.uploadMonitorRecords builds
 * one per unsent record, each with a fresh uuid and type 0. The no-argument constructor serves
 * replies, whose content is filled in later.
 */
package jaltatec.com.zktcgms.entities.httpEntities;

import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

/** Monitoring record of /cgms/device/bind/, unbind/ (bodies) and bind/, info/pull/ (replies). */
public class MonitoringRecordExchangeEntity extends HttpExchangeEntityBase {
    MoniteringRecord content;

    public MonitoringRecordExchangeEntity() {
    }

    public MonitoringRecordExchangeEntity(String uuid, int type, String version, String token, MoniteringRecord content) {
        super(uuid, type, version, token);
        this.content = content;
    }

    public MoniteringRecord getContent() {
        return content;
    }
}
