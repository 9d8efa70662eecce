/*
 * Lists nearby transmitters that DeviceScanPresenterImpl reports. When one is tapped, it creates a
 * monitoring record for it, saves and uploads that record, starts the Bluetooth service and hands
 * the record to the service. Before scanning, it checks the runtime permissions needed on the
 * current platform level; if any are missing, it requests them and continues in
 * onRequestPermissionsResult. mNames and mAddresses run parallel to the adapter rows, and repeated
 * addresses are dropped so each device appears once. The hand-off polls on the main looper because
 * the service may not exist yet right after it is started.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.bluetooth.BluetoothLeService;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.presenters.DeviceScanPresenterImpl;

/** Scans for CGM transmitters; tapping one binds it as a new monitoring record and connects. */
public class ZionDeviceScanActivity extends ZionActivity implements DeviceScanPresenterImpl.View {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Index i of mNames, mAddresses and adapter row i all describe the same device.
     */
    private final List<String> mNames = new ArrayList<>();
    private final List<String> mAddresses = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private DeviceScanPresenterImpl mPresenter;
    private TextView mHintView;
    private TextView mScanView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        ((TextView) findViewById(R.id.title_text)).setText("连接设备");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mScanView = findViewById(R.id.title_right);
        mScanView.setText("扫描");
        mScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        mHintView = findViewById(R.id.list_hint);
        ListView listView = findViewById(R.id.list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bind(mNames.get(position), mAddresses.get(position));
            }
        });
        mPresenter = new DeviceScanPresenterImpl(this);
        // The first scan starts at creation, and the title_right button repeats it.
        scan();
    }

    private String[] neededPermissions() {
        // From API 31 the separate Bluetooth scan and connect permissions apply, given here as
        // strings. Below that level, a BLE scan needs fine location.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void scan() {
        List<String> missing = new ArrayList<>();
        for (String p : neededPermissions()) {
            // Only permissions that are not yet granted are requested.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
            return;
        }
        mPresenter.getDeviceList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) return;
        // Every returned result must be granted; a single denial stops the scan and shows the
        // message.
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                onScanStateChanged(false, "需要蓝牙权限才能扫描设备");
                return;
            }
        }
        mPresenter.getDeviceList();
    }

    @Override
    public void onDeviceFound(String name, String address) {
        // A null address is ignored, and so is one already listed, so repeated reports of one
        // device add only one row.
        if (address == null || mAddresses.contains(address)) return;
        mNames.add(name);
        mAddresses.add(address);
        mAdapter.add(name + "\n" + address);
    }

    @Override
    public void onScanStateChanged(boolean scanning, String message) {
        // The scan button is disabled while scanning, and the hint always stays visible with the
        // latest message.
        mScanView.setEnabled(!scanning);
        mHintView.setText(message);
        mHintView.setVisibility(View.VISIBLE);
    }

    private void bind(String name, String address) {
        // Scanning stops before the new record is set up.
        mPresenter.stopScan();
        // The record gets a fresh UUID, the current user id, the tapped address and name, and the
        // current time.
        final MoniteringRecord record = new MoniteringRecord(UUID.randomUUID().toString(),
                AppConfigUtil.getUSERPROFILE().getUser_id(), address, name, null, null,
                0, new Date(), null, null);
        // The record is saved locally as not yet sent before the upload is started.
        record.setIsSend(false);
        record.saveToDb();
        MoniteringRecord.uploadMonitorRecords();
        AppConfigUtil.startBlueToothService(this);
        // A newly started service exists only after its onCreate has run on the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            // The same Runnable instance is reposted, so this counter persists across attempts.
            private int mTries = 0;

            @Override
            public void run() {
                BluetoothLeService service = AppConfigUtil.getBlueToothService();
                if (service != null) {
                    service.setmMoniteringRecord(record);   // connects to its transmitter
                } else if (++mTries < 50) {
                    handler.postDelayed(this, 100);
                } else {
                    AppConfigUtil.log_d("wy", "BLE service did not start");
                }
            }
        });
        // The activity finishes right away; the posted Runnable keeps polling on the main looper
        // afterwards.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops any scan still running so the presenter stops reporting devices to a destroyed
        // activity.
        mPresenter.stopScan();
        super.onDestroy();
    }
}
