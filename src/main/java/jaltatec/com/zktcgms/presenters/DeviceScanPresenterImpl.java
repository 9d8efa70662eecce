/*
 * Runs one Bluetooth LE scan at a time on the default adapter. getDeviceList first stops any
 * earlier scan, then checks the adapter, starts scanning and schedules an automatic stop after a
 * fixed period. Found devices reach the view on the main thread, and each start, stop or failure
 * is reported through onScanStateChanged. mScanner is the shared state: it is non-null only while
 * a scan runs, and it is cleared on stop, on failure and on a permission error.
 */
package jaltatec.com.zktcgms.presenters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;

/** Scans for BLE transmitters and reports each found device (name, address) to the view. */
public class DeviceScanPresenterImpl implements DeviceScanPresenter {
    public interface View {
        void onDeviceFound(String name, String address);

        void onScanStateChanged(boolean scanning, String message);
    }

    /**
     * Scan length in milliseconds: 15000 ms, so a scan ends by itself after 15 seconds unless it
     * is stopped earlier.
     */
    private static final long SCAN_PERIOD = 15000;

    private final View mView;
    /**
     * Bound to the main looper, so the posted view updates and the delayed stop run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;

    private final ScanCallback mCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            if (device == null) return;
            String name = null;
            // Reading the name can throw SecurityException. The device is still reported, under a
            // placeholder name.
            try {
                name = device.getName();
            } catch (SecurityException e) {
                AppConfigUtil.log_d("wy", "no permission to read device name");
            }
            final String finalName = name != null ? name : "未知设备";
            // Posted through the main-thread handler so the view is only touched on the UI thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mView.onDeviceFound(finalName, device.getAddress());
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan has already ended, so the scanner is dropped without calling stopScan. A
            // pending stop runnable will later find mScanner null and do nothing.
            mScanner = null;
            mView.onScanStateChanged(false, "扫描失败（" + errorCode + "）");
        }
    };

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public DeviceScanPresenterImpl(View view) {
        mView = view;
    }

    @Override
    public void getDeviceList() {
        // Cancels any previous scan and its timer first, so repeated calls do not leave two scans
        // or two timers running.
        stopScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            mView.onScanStateChanged(false, "本机不支持蓝牙");
            return;
        }
        // A disabled adapter yields no LE scanner, so both cases get the same message.
        if (!adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            mView.onScanStateChanged(false, "请先打开蓝牙");
            return;
        }
        try {
            mScanner = adapter.getBluetoothLeScanner();
            mScanner.startScan(mCallback);
            // The stop timer is scheduled only after startScan returned without throwing.
            mHandler.postDelayed(mStopRunnable, SCAN_PERIOD);
            mView.onScanStateChanged(true, "正在扫描设备……");
        } catch (SecurityException e) {
            mScanner = null;
            mView.onScanStateChanged(false, "没有蓝牙扫描权限");
        }
    }

    public void stopScan() {
        mHandler.removeCallbacks(mStopRunnable);
        // The timer is already cancelled above. With no scan running, no "scan ended" state is
        // sent, so a second call reports nothing.
        if (mScanner == null) return;
        // Errors while stopping are only logged. The scanner is released either way.
        try {
            mScanner.stopScan(mCallback);
        } catch (Exception e) {
            AppConfigUtil.log_d("wy", "stopScan: " + e);
        }
        mScanner = null;
        mView.onScanStateChanged(false, "扫描结束");
    }
}
