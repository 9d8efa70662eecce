// Stands in for the CGM transmitter, a BLE peripheral that BluetoothLeService talks to, inside
// Robolectric's Bluetooth (ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
// It advertises under its name, accepts GATT connections, answers RequestBean's protocol with
// notifications, and while monitoring measures a reading every RequestBean.READING_INTERVAL_MS of
// SystemClock time, the values made up from a seed. Replies arrive later on the main looper.
package stubs.transmitter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

import jaltatec.com.zktcgms.bluetooth.BluetoothLeService;
import jaltatec.com.zktcgms.bluetooth.entities.RequestBean;

/**
 * Registers a named remote device in the shadow adapter's scan results and intercepts its GATT
 * connections, wrapping the app's callback so that each event is reposted to the main looper. The
 * reply to a write is computed from the shared session state when the write arrives. It is then
 * set on the notify characteristic and delivered as a characteristic change in a later main-looper
 * task. While powered off, a connected state is swallowed, so the app sees no connection. Readings
 * are numbered from the session start, one for each full interval elapsed.
 */
public final class TransmitterStandIn {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final long seed;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;
    private boolean poweredOn = true;
    private long sessionStart = -1;   // SystemClock time of START, -1 when not monitoring

    public TransmitterStandIn(String address, String name, long seed) {
        this.address = address;
        this.seed = seed;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** Battery out: the link drops, the session is lost, connections fail. */
    public synchronized void powerOff() {
        poweredOn = false;
        sessionStart = -1;
        if (link != null) shadowOf(link).notifyDisconnection(address);
    }

    public synchronized void powerOn() {
        poweredOn = true;
    }

    /** A GATT client connecting: offers the service and stands between the client and its callback. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothLeService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                synchronized (TransmitterStandIn.this) {
                    if (state == BluetoothProfile.STATE_CONNECTED && !poweredOn) return;
                    link = state == BluetoothProfile.STATE_CONNECTED ? g : null;
                }
                radio.post(() -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                radio.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                radio.post(() -> app.onDescriptorWrite(g, d, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] reply = answer(c.getValue());
                radio.post(() -> {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(g, notify);
                });
            }
        });
        radio.post(() -> {
            if (poweredOn) shadow.notifyConnection(address);
        });
    }

    private synchronized int count() {
        return sessionStart < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - sessionStart) / RequestBean.READING_INTERVAL_MS);
    }

    private synchronized byte[] answer(byte[] request) {
        int n = count();
        switch (request[0]) {
            case RequestBean.CMD_STOP_MONITOR:
                sessionStart = -1;
                return new byte[]{RequestBean.CMD_STOP_MONITOR};
            case RequestBean.CMD_START_MONITOR:
                if (sessionStart < 0) sessionStart = SystemClock.elapsedRealtime();
                return new byte[]{RequestBean.CMD_START_MONITOR};
            case RequestBean.CMD_MONITOR_STATUS:
                return new byte[]{RequestBean.CMD_MONITOR_STATUS, (byte) (sessionStart < 0 ? 0 : 1)};
            case RequestBean.CMD_AC:
                int mv = 3000 - n / 20;
                return new byte[]{RequestBean.CMD_AC, (byte) (n >> 8), (byte) n, (byte) (mv >> 8), (byte) mv};
            default:   // NDFI
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(RequestBean.CMD_NDFI);
                int from = ((request[3] & 0xff) << 8) | (request[4] & 0xff);
                int to = Math.min(n, from + Math.min(100, ((request[1] & 0xff) << 8) | (request[2] & 0xff)) - 1);
                for (int i = Math.max(1, from); i <= to; i++) {
                    int glucose = (int) Math.round(60 + 25 * Math.sin((seed + i) / 8.0));   // 0.1 mmol/L
                    out.write(new byte[]{(byte) (i >> 8), (byte) i, (byte) (glucose >> 8), (byte) glucose}, 0, 4);
                }
                return out.toByteArray();
        }
    }
}
