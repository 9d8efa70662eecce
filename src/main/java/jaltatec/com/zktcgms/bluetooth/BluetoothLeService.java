/*
 * A service that drives the GATT link to the transmitter and turns its replies into saved records
 * and readings; one instance is kept as a static singleton. Control runs connect, then
 * onConnectionStateChange and discoverServices, then onServicesDiscovered, which enables
 * notifications through the CCCD, then onDescriptorWrite and linked, which sends the first
 * command. Every later notification enters onReply. The held MoniteringRecord is shared by linked,
 * onReply and saveReadings, and its status decides which first command is sent. sendRequest does
 * nothing until the write characteristic has been found.
 */
package jaltatec.com.zktcgms.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;
import jaltatec.com.zktcgms.entities.EBMessage;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.service.PeriodPullSMTCDataService;

/**
 * Link to the CGM transmitter over BLE (a Nordic-UART-style GATT service: the app writes
 * {@link RequestBean#toBytes()} to {@link #WRITE_UUID} and gets replies as notifications on
 * {@link #NOTIFY_UUID}; layouts in RequestBean). Once linked it starts monitoring of a new record
 * (status 0) or asks the status of a running one; a running transmitter is asked for its count
 * (voltage, then PeriodPullSMTCDataService pulls the missing readings); readings become
 * AverageGlucose rows of the record. Replies are reported as EventBus EBMessages (keys = actions)
 * and broadcasts; link state goes to {@link AppConfigUtil#setIsDeviceLinked(boolean)}.
 */
public class BluetoothLeService extends Service {
    /**
     * All action strings share this prefix; receivers must match these exact values.
     */
    private static final String PREFIX = "com.example.bluetooth.le.";
    public static final String ACTION_GATT_CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_CONNECT_COMPLETED = PREFIX + "ACTION_CONNECT_COMPLETED";
    public static final String ACTION_DATA_AVAILABLE = PREFIX + "ACTION_DATA_AVAILABLE";
    public static final String ACTION_NEW_VOLTAGE = PREFIX + "ACTION_NEW_VOLTAGE";
    public static final String ACTION_STOP_MONITOR = PREFIX + "ACTION_STOP_MONITOR";
    public static final String ACTION_START_MONITOR = PREFIX + "ACTION_START_MONITOR";
    public static final String ACTION_IS_MONITORING = PREFIX + "ACTION_IS_MONITORING";
    public static final String ACTION_NOT_MONITORING = PREFIX + "ACTION_NOT_MONITORING";
    public static final String ACTION_NEW_GLUCOSE = PREFIX + "ACTION_NEW_GLUCOSE";
    public static final String EXTRA_DATA = PREFIX + "EXTRA_DATA";

    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * This is the standard Client Characteristic Configuration Descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the transmitter send notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * It is set in onCreate and cleared in onDestroy, and it is null before the service has been
     * created; AppConfigUtil.getBlueToothService returns it.
     */
    private static BluetoothLeService sInstance;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    private String mAddress;
    /**
     * The record being monitored: status 0 is new, 1 is running and 2 is ended, as set in onReply
     * and stopMonitor. linked reads it to choose the first command.
     */
    private MoniteringRecord mMoniteringRecord;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public static BluetoothLeService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the Intent
        // itself is unused.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        close();
        // This only clears the singleton if it still points here, so an older instance destroyed
        // late does not wipe a newer one.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    public MoniteringRecord getmMoniteringRecord() {
        return mMoniteringRecord;
    }

    /** The record to monitor; connects to its transmitter when not linked. */
    public void setmMoniteringRecord(MoniteringRecord record) {
        // a database copy of the held record may be older than it (a START reply just handled)
        if (record == null || mMoniteringRecord == null || !record.getDuid().equals(mMoniteringRecord.getDuid())) {
            // With the same duid the held instance stays. For example, after a START reply has set
            // record A to status 1, a copy of A still at status 0 does not replace it, so linked
            // does not send START again.
            mMoniteringRecord = record;
        }
        // It only connects when not linked; connect itself reuses the GATT when the address is
        // unchanged.
        if (record != null && !AppConfigUtil.getIsDeviceLinked()) connect(record.getEmmitId());
    }

    /** A restarted monitor on the same transmitter: the link stays, the record is the new one. */
    public void setStatusForHotRestartMonitor(MoniteringRecord record) {
        // Unlike setmMoniteringRecord, this replaces the record unconditionally and starts no
        // connection.
        mMoniteringRecord = record;
    }

    /** Connects to the transmitter with this address; false when Bluetooth or the address is unusable. */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) return false;
        try {
            // With the same address and a GATT still open, the existing object reconnects; the
            // result only says whether the attempt started.
            if (address.equals(mAddress) && mGatt != null) return mGatt.connect();
            // Any link to another transmitter is dropped first, so at most one GATT is open.
            close();
            // With autoConnect false this is a direct attempt; all events arrive in mCallback.
            mGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mCallback);
            mAddress = address;
            // Connection is asynchronous, so true only means the attempt began; the link is
            // confirmed later in linked.
            return mGatt != null;
        } catch (RuntimeException e) {   // bad address, or no Bluetooth permission
            AppConfigUtil.log_d("wy", "BluetoothLeService.connect(" + address + ") failed: " + e);
            return false;
        }
    }

    public void sendRequest(RequestBean request) {
        AppConfigUtil.log_d("wy", "BluetoothLeService.sendRequest " + request);
        // Before services are discovered, or after close or a disconnect, mWriteChar is null and
        // the request is skipped.
        if (mGatt == null || mWriteChar == null || request == null) return;
        try {
            mWriteChar.setValue(request.toBytes());
            // The reply comes later as a notification handled by onReply.
            mGatt.writeCharacteristic(mWriteChar);
        } catch (RuntimeException e) {
            AppConfigUtil.log_d("wy", "BluetoothLeService.sendRequest failed: " + e);
        }
    }

    /** Ends the monitoring record (status 2, to be uploaded), the link to the transmitter, and forgets the record. */
    public void stopMonitor() {
        // Without a held record, it falls back to the user's current record, so a stop still ends
        // the record after the service has lost its state.
        MoniteringRecord record = mMoniteringRecord != null ? mMoniteringRecord
                : AppConfigUtil.getUSERPROFILE() == null ? null : AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
        if (record != null) {
            // Status 2 plus isSend false marks the ended record for upload, with its end time set
            // to now.
            record.setStatus(2);
            record.setMorniterEndTime(System.currentTimeMillis());
            record.setIsSend(false);
            record.saveToDb();
        }
        // The flag is cleared here as well, since close disconnects without waiting for the
        // disconnect callback.
        AppConfigUtil.setIsDeviceLinked(false);
        mMoniteringRecord = null;
        close();
    }

    private void close() {
        // The write characteristic and address are cleared first, so sendRequest and connect see
        // no link even if closing the GATT throws.
        mWriteChar = null;
        mAddress = null;
        if (mGatt != null) {
            try {
                // disconnect drops the link and close releases the client; exceptions are ignored
                // so that mGatt always ends up null.
                mGatt.disconnect();
                mGatt.close();
            } catch (RuntimeException ignored) {
            }
            mGatt = null;
        }
    }

    private void broadcast(String action, byte[] data) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private static void post(String key, String content) {
        EventBus.getDefault().post(new EBMessage(key, content));
    }

    /**
     * This reads a big-endian unsigned 16-bit value; for example, bytes 0x0F 0xA0 give 4000.
     */
    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    /** Handles one reply (layouts in the class comment). */
    void onReply(byte[] v) {
        // Empty notifications are ignored; the first byte picks the command, with layouts as in
        // RequestBean.
        if (v == null || v.length == 0) return;
        switch (v[0]) {
            case RequestBean.CMD_STOP_MONITOR:
                post(ACTION_STOP_MONITOR, null);
                broadcast(ACTION_STOP_MONITOR, null);
                break;
            case RequestBean.CMD_START_MONITOR:
                MoniteringRecord record = mMoniteringRecord;
                // Only a new record, status 0, is started: its start time becomes now and its
                // status 1, then it is saved and an upload is attempted.
                if (record != null && record.getStatus() == 0) {   // a restart is renewed by DeviceDetailActivity
                    record.setMorniterStartTime(new Date());
                    record.setStatus(1);
                    record.setIsSend(false);
                    record.saveToDb();
                    MoniteringRecord.uploadMonitorRecords();
                }
                post(ACTION_START_MONITOR, null);
                break;
            case RequestBean.CMD_MONITOR_STATUS:
                // A reply with no second byte counts as not monitoring.
                boolean monitoring = v.length > 1 && v[1] == 1;
                post(monitoring ? ACTION_IS_MONITORING : ACTION_NOT_MONITORING, null);
                // A running transmitter is asked for its count and voltage next; the answer
                // returns as CMD_AC.
                if (monitoring) sendRequest(RequestBean.AC);
                break;
            case RequestBean.CMD_AC:
                // Shorter AC replies are dropped without any event.
                if (v.length < 5) return;
                // Millivolts sit in bytes 3 and 4; for example, 0x0E 0x74 is 3700, giving "3.70V".
                // Locale.US keeps the decimal point a dot.
                String voltage = String.format(Locale.US, "%.2fV", u16(v, 3) / 1000.0);
                post(ACTION_NEW_VOLTAGE, voltage);
                broadcast(ACTION_NEW_VOLTAGE, v);
                // A count of 0 pulls nothing; otherwise the count is handed to
                // PeriodPullSMTCDataService.
                int count = u16(v, 1);
                if (count > 0) PeriodPullSMTCDataService.startActionPullData(this, count);
                break;
            case RequestBean.CMD_NDFI:
                // Readings are saved before the broadcasts and the post, so listeners can already
                // find them in the database.
                saveReadings(v);
                broadcast(ACTION_DATA_AVAILABLE, v);
                broadcast(ACTION_NEW_GLUCOSE, null);
                post(ACTION_NEW_GLUCOSE, null);
                break;
            default:
                AppConfigUtil.log_d("wy", "BluetoothLeService: unknown reply " + v[0]);
        }
    }

    /** NDFI reply -> readings of the current record, saved and uploaded. */
    private void saveReadings(byte[] v) {
        MoniteringRecord record = mMoniteringRecord;
        if (record == null) return;
        // Collect times count from the monitor start time, or from the binding time when no start
        // time is set.
        Date start = record.getMorniterStartTime() != null ? record.getMorniterStartTime() : record.getBindingTime();
        // Each reading takes 4 bytes after the command byte, and a trailing partial group is
        // ignored; for example, a length of 10 gives i = 1 and 5, so two readings.
        for (int i = 1; i + 3 < v.length; i += 4) {
            int index = u16(v, i);
            AverageGlucose ag = new AverageGlucose();
            ag.setUser_id(record.getUser_id());
            ag.setDataIndex(index);
            // For example, index 20 at 3 minutes per reading is start + 60 minutes.
            ag.setCollectTime(start.getTime() + index * RequestBean.READING_INTERVAL_MS);
            // Glucose is in tenths; for example, 0x00 0x5A is 90, which gives 9.0.
            ag.setGlucoseValue(u16(v, i + 2) / 10.0);
            ag.setElectricValue(0);
            ag.setMoniteringRecordId(record.getDuid());
            // The duid comes from the record duid and the index, so the same reading pulled twice
            // gets the same duid.
            ag.setDuid(AverageGlucose.formDuid(record.getDuid(), index));
            ag.setIsSend(false);
            ag.saveToDb();
        }
        // Upload is attempted once per reply, after all its readings are saved.
        AverageGlucose.uploadAGFromAPI();
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED, null);
                // Nothing is sent until discovery finds the write characteristic.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The write characteristic is cleared so sendRequest skips until rediscovery;
                // mGatt is kept, so connect to the same address reconnects it.
                mWriteChar = null;
                AppConfigUtil.setIsDeviceLinked(false);
                broadcast(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // This broadcast is sent even when discovery failed or the service is absent.
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) return;
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            mWriteChar = service.getCharacteristic(WRITE_UUID);
            if (notify == null || mWriteChar == null) return;
            // This only enables notifications locally; the transmitter sends them once the CCCD is
            // written.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            } else {
                // Without a CCCD the link counts as complete at once.
                linked();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The write status is not checked; any descriptor write completion counts as linked.
            linked();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Only the notify characteristic carries replies.
            if (NOTIFY_UUID.equals(c.getUuid())) onReply(c.getValue());
        }
    };

    private void linked() {
        AppConfigUtil.setIsDeviceLinked(true);
        broadcast(ACTION_CONNECT_COMPLETED, null);
        MoniteringRecord record = mMoniteringRecord;
        // A new record gets START_MONITOR; a running record, or no record, gets MONITOR_STATUS.
        sendRequest(record != null && record.getStatus() == 0 ? RequestBean.START_MONITOR : RequestBean.MONITOR_STATUS);
    }
}
