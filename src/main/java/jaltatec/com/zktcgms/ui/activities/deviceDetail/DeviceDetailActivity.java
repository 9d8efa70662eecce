/*
 * Shows one monitoring record, passed as JSON in an intent extra, through a DeviceDetailFragment
 * view and a DeviceDetailPresenter. While the screen is started, it is registered on EventBus and
 * turns Bluetooth event keys into presenter updates, or into stop and restart handling that saves
 * or uploads records and then finishes. On each start it asks a linked transmitter for its
 * monitoring status, or tries to reconnect to the current record's emitter. The header's right
 * text starts a data pull, and the left view closes the screen.
 */
package jaltatec.com.zktcgms.ui.activities.deviceDetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;
import jaltatec.com.zktcgms.entities.EBMessage;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.service.PeriodPullSMTCDataService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceDetailActivity extends ZionActivity implements DeviceDetailFragment.OnFinishedListener {
    @BindView(R.id.title_left) View mCancelView;
    @BindView(R.id.home_title) TextView mTitleView;
    @BindView(R.id.home_title_right_text) TextView mSynDataView;

    /**
     * Intent extra key; its value is the JSON form of a MoniteringRecord, which is also handed on
     * to the fragment unchanged.
     */
    public static String MORNITERING_RECORD = "MORNITERING_RECORD";

    private DeviceDetailFragment mDetailFragment;
    private MoniteringRecord mMoniteringRecord;

    DeviceDetailContract.presenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        ButterKnife.bind(this);
        // Must follow ButterKnife.bind, because it uses the bound header views.
        initHeader();

        String moniteringRecordString = getIntent().getStringExtra(MORNITERING_RECORD);
        // A missing or empty extra becomes "{}", so Gson returns a record with default field
        // values rather than null.
        if (TextUtils.isEmpty(moniteringRecordString)){
            moniteringRecordString = "{}";
        }

        mMoniteringRecord = AppConfigUtil.getGson().fromJson(moniteringRecordString, MoniteringRecord.class);

        // After recreation the fragment manager already holds the fragment, so it is reused rather
        // than added a second time, and gets this activity as its listener again.
        mDetailFragment = (DeviceDetailFragment)getSupportFragmentManager().findFragmentById(R.id.content);
        if (mDetailFragment == null){
            mDetailFragment = DeviceDetailFragment.newInstance(moniteringRecordString, this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, mDetailFragment);
            transaction.commit();
        } else {
            mDetailFragment.finishedListener = this;
        }

        // Built after the fragment is found or added, so the presenter gets the instance actually
        // on screen.
        mPresenter = new DeviceDetailPresenter(mMoniteringRecord, mDetailFragment);
    }

    private void initHeader() {
        mTitleView.setText(getResources().getText(R.string.device_detail_title));
        mSynDataView.setVisibility(View.VISIBLE);
        mCancelView.setVisibility(View.VISIBLE);
        mSynDataView.setText(getResources().getText(R.string.syn_data));
        mSynDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synData();
            }
        });
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    /**
     * Pulls the readings the transmitter has not sent yet, as the periodic pull does; the detail
     * shows the new count once they are saved.
     */
    private void synData(){
        startService(new Intent(this, PeriodPullSMTCDataService.class));
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // When linked, the transmitter is asked for MONITOR_STATUS. When not linked but the
        // service exists, the app connects to the emitter of the profile's current record; with no
        // current record, or no service, nothing is sent.
        if (AppConfigUtil.getBlueToothService() != null && AppConfigUtil.getIsDeviceLinked()){
            AppConfigUtil.getBlueToothService().sendRequest(RequestBean.MONITOR_STATUS);
        } else {
            if (AppConfigUtil.getBlueToothService() != null){
                MoniteringRecord lastMonitoingRecord = AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
                if (lastMonitoingRecord != null){
                    AppConfigUtil.getBlueToothService().connect(lastMonitoingRecord.getEmmitId());
                }
            }
        }
    }

    /**
     * Delivered on the main thread because the presenter calls update views. Keys are compared
     * ignoring case, and any unmatched key is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataReady(EBMessage message) {
        if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_NOT_MONITORING")){
            mPresenter.setMonitorStatus("com.example.bluetooth.le.ACTION_NOT_MONITORING");
        } else if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_IS_MONITORING")) {
            mPresenter.setMonitorStatus("com.example.bluetooth.le.ACTION_IS_MONITORING");
        } else if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_NEW_VOLTAGE")) {
            mPresenter.setVoltage(message.getContent());
        } else if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_NEW_GLUCOSE")) {
            // A new glucose reading restarts the presenter so the shown details are read again.
            mPresenter.start();
        } else if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_STOP_MONITOR")) {
            // Stop confirmed: monitoring is stopped in the service, records are uploaded and the
            // screen closes, the same steps the fragment takes itself when unlinked.
            AppConfigUtil.getBlueToothService().stopMonitor();
            MoniteringRecord.uploadMonitorRecords();
            finish();
        } else if (message.getKey().equalsIgnoreCase("com.example.bluetooth.le.ACTION_START_MONITOR")) {
            // Start confirmed: takes the record the fragment stored before sending START_MONITOR,
            // marks it running (status 1) with a new start time and as unsent, saves it, uploads,
            // and hands it to the service before closing.
            MoniteringRecord moniteringRecord = mPresenter.getRenewMonitorRecord();
            moniteringRecord.setMorniterStartTime(new Date());
            moniteringRecord.setStatus(1);
            moniteringRecord.setIsSend(false);
            moniteringRecord.saveToDb();
            MoniteringRecord.uploadMonitorRecords();
            AppConfigUtil.getBlueToothService().setStatusForHotRestartMonitor(moniteringRecord);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void back() {
        finish();
    }
}
