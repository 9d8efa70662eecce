/*
 * Shows a monitoring record's details and its stop and restart buttons. Clicks go to the
 * presenter, which calls showEndingView or showRestarting with the record to confirm. When a
 * device is linked, confirming sends a Bluetooth request, and the activity's event handler
 * finishes the work. Otherwise monitoring is stopped locally, records are uploaded, and the screen
 * closes through finishedListener. setPresenter must run before the fragment resumes, because
 * onResume and both click handlers call the presenter.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;

public class DeviceDetailFragment extends Fragment implements DeviceDetailContract.view {
    /**
     * Argument key, distinct from the activity's extra key; both carry the same JSON string.
     */
    private static final String MONITERING_RECORD = "MoniteringRecord";
    private MoniteringRecord mMoniteringRecord;

    @BindView(R.id.transmiter_number) TextView mTransmiterNumberView;
    @BindView(R.id.binding_time) TextView mBindingTimeView;
    @BindView(R.id.cgm_number) TextView mCGMNumberView;
    @BindView(R.id.binding_duration) TextView mBindingDurationView;
    @BindView(R.id.end_monitering) Button mEndMonitering;
    @BindView(R.id.voltage) TextView mVoltageView;
    @BindView(R.id.monitor_status) TextView mMonitorStatusView;
    @BindView(R.id.restart_monitoring) Button mRestartMoniteringView;

    private DeviceDetailContract.presenter mPresenter;

    /**
     * Package-private so the activity can set it again on a fragment the system recreated.
     */
    OnFinishedListener finishedListener;

    /**
     * finishedListener is kept only in a field, not in the arguments; a fragment that the system
     * recreates gets it again from its activity.
     */
    public static DeviceDetailFragment newInstance(String moniteringRecordString, OnFinishedListener finishedListener) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle args = new Bundle();
        args.putString(MONITERING_RECORD, moniteringRecordString);
        fragment.setArguments(args);
        fragment.finishedListener = finishedListener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive recreation; they are null only for a fragment created without
        // newInstance.
        if (getArguments() != null){
            mMoniteringRecord = AppConfigUtil.getGson().fromJson(getArguments().getString(MONITERING_RECORD), MoniteringRecord.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_device_detail, container, false);
        // Binding has to come before the listeners are set on the bound buttons.
        ButterKnife.bind(this, root);

        mEndMonitering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.stopMonitering();
            }
        });

        mRestartMoniteringView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.restartMonitering();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks the presenter to reload, so returning to the screen refreshes the
        // details.
        mPresenter.start();
    }

    @Override
    public void showTransmiterNumber(String transmiterNumber) {
        mTransmiterNumberView.setText(transmiterNumber);
    }

    @Override
    public void showBindingTime(String bindingTime) {
        mBindingTimeView.setText(bindingTime);
    }

    @Override
    public void showBindingDuration(String bindingDuration) {
        mBindingDurationView.setText(bindingDuration);
    }

    @Override
    public void showCGMNumber(String cgmNumber) {
        mCGMNumberView.setText(cgmNumber);
    }

    @Override
    public void showEndingView(final MoniteringRecord moniteringRecord) {
        // A null record shows no dialog; dismissing with the negative button does nothing.
        if (moniteringRecord != null) {
            new AlertDialog.Builder(getActivity()).setTitle("确认停止监测！")
                    .setPositiveButton("停止", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // When linked, only STOP_MONITOR is sent; stopping, uploading and
                            // closing happen when the activity receives the stop event.
                            if (AppConfigUtil.getIsDeviceLinked()) {
                                AppConfigUtil.getBlueToothService().sendRequest(RequestBean.STOP_MONITOR);
                            } else {
                                AppConfigUtil.getBlueToothService().stopMonitor();
                                MoniteringRecord.uploadMonitorRecords();
                                finishedListener.back();
                            }
                        }
                    }).setNegativeButton("取消", null)
                    .create().show();
        }
    }

    @Override
    public void setVoltage(String voltage) {
        mVoltageView.setText(voltage);
    }

    @Override
    public void setMonitorStatus(String monitorStatus) {
        mMonitorStatusView.setText(monitorStatus);
    }

    @Override
    public void showRestartView(boolean canStartMonitering) {
        if (canStartMonitering){
            mRestartMoniteringView.setVisibility(View.VISIBLE);
        } else {
            mRestartMoniteringView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showRestarting(final MoniteringRecord moniteringRecord) {
        if (moniteringRecord != null) {
            new AlertDialog.Builder(getActivity()).setTitle("确认重新开始监测！")
                    .setPositiveButton("重新开始", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (AppConfigUtil.getIsDeviceLinked()) {
                                // Status 2 closes the old record at the current time; it is marked
                                // unsent again before it is saved and uploaded.
                                moniteringRecord.setStatus(2);
                                moniteringRecord.setIsSend(false);
                                moniteringRecord.setMorniterEndTime(System.currentTimeMillis());
                                moniteringRecord.saveToDb();
                                MoniteringRecord.uploadMonitorRecords();

                                // The new record gets a fresh id and the current user, keeps the
                                // old emitter, sensor and batch, and starts now with status 0; its
                                // last two arguments are null.
                                MoniteringRecord newMonitorRecord = new MoniteringRecord(
                                        UUID.randomUUID().toString(),
                                        AppConfigUtil.getUSERPROFILE().getUser_id(),
                                        moniteringRecord.getEmmitId(),
                                        moniteringRecord.getEmmitName(),
                                        moniteringRecord.getSensorId(),
                                        moniteringRecord.getSensorBatchId(),
                                        0,
                                        new Date(System.currentTimeMillis()),
                                        null,
                                        null);
                                newMonitorRecord.setPrepareTimeInMinute(15);

                                // Stored before START_MONITOR is sent, so the activity's
                                // start-event handler can fetch this record, mark it status 1 and
                                // save it.
                                mPresenter.setRenewMonitorRecord(newMonitorRecord);
                                AppConfigUtil.getBlueToothService().sendRequest(RequestBean.START_MONITOR);
                            } else {
                                // When unlinked, the old record is not changed here; monitoring is
                                // stopped, records are uploaded and the screen closes.
                                AppConfigUtil.getBlueToothService().stopMonitor();
                                MoniteringRecord.uploadMonitorRecords();
                                finishedListener.back();
                            }
                        }
                    }).setNegativeButton("取消", null)
                    .create().show();
        }
    }

    @Override
    public void setPresenter(DeviceDetailContract.presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * Implemented by the hosting activity; back() closes the screen after a local stop or restart.
     */
    public interface OnFinishedListener{
        void back();
    }
}
