/*
 * Presenter for the device detail screen, holding the monitoring record it was built with.
 * Construction registers the presenter with its view. start() fills the transmitter number,
 * binding time, time bound so far and CGM number from that record. The stop and restart calls pass
 * the same record back to the view. Status strings from the Bluetooth layer become a status text
 * and the visibility of the restart control.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import java.util.Date;

import jaltatec.com.zktcgms.Utils.DateTimeUtil;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

public class DeviceDetailPresenter implements DeviceDetailContract.presenter{

	private final DeviceDetailContract.view mView;
	private MoniteringRecord mMoniteringRecord;
	/**
	 * Stays null until setRenewMonitorRecord is called, and is only stored here and handed back by
	 * getRenewMonitorRecord.
	 */
	private MoniteringRecord mRenewMoniteringRecord;


	public DeviceDetailPresenter(MoniteringRecord moniteringRecord,DeviceDetailContract.view view) {
		mMoniteringRecord = moniteringRecord;
		mView = view;
		// The view gets its presenter here, so the view can call back into it before start() runs.
		mView.setPresenter(this);
	}


	@Override
	public void start() {
		mView.showTransmiterNumber(mMoniteringRecord.getEmmitName());
		mView.showBindingTime(DateTimeUtil.getyyyyMMddHHmm(mMoniteringRecord.getBindingTime().getTime()));
		// The duration is measured from the binding time to the moment start() runs, so it is not
		// refreshed until start() is called again.
		mView.showBindingDuration(DateTimeUtil.getDuration(mMoniteringRecord.getBindingTime(),new Date()));
		mView.showCGMNumber(String.valueOf(mMoniteringRecord.getCGMNumber()));

	}

	@Override
	public void stopMonitering() {
		mView.showEndingView(mMoniteringRecord);
	}

	@Override
	public void restartMonitering() {
		mView.showRestarting(mMoniteringRecord);
	}

	@Override
	public void setVoltage(String voltage) {
		mView.setVoltage(voltage);
	}

	@Override
	public void setMonitorStatus(String status) {
		// Matching ignores case; any other string, including null, changes neither the status text
		// nor the restart control.
		if("com.example.bluetooth.le.ACTION_NOT_MONITORING".equalsIgnoreCase(status)){
			mView.setMonitorStatus("已经停止监测");
			mView.showRestartView(true);
		}else if("com.example.bluetooth.le.ACTION_IS_MONITORING".equalsIgnoreCase(status)){
			mView.setMonitorStatus("正在监测");
			mView.showRestartView(false);
		}
	}

	@Override
	public MoniteringRecord getRenewMonitorRecord() {
		return mRenewMoniteringRecord;
	}

	@Override
	public void setRenewMonitorRecord(MoniteringRecord moniteringRecord) {
		mRenewMoniteringRecord = moniteringRecord;
	}
}
