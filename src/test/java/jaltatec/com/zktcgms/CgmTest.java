/*
 * Drives the glucose monitor flow end to end under Robolectric. A new user logs in, and the home
 * screen's periodic pull starts the BLE service. The Me tab then opens the scan screen, which
 * binds the TransmitterStandIn. The main test follows readings, a manual sync, a restart after
 * power loss and the stop, checking the profile, the screens and the backend's monitor and cgm
 * records. Robolectric does not run started services by itself, so every wait goes through
 * runStartedServices. Screens must be opened with openFromMe and closed with backHome in turn,
 * because both move the home activity through its lifecycle.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.bluetooth.BluetoothLeService;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.service.PeriodPullSMTCDataService;
import jaltatec.com.zktcgms.ui.activities.HomeActivity;
import jaltatec.com.zktcgms.ui.activities.ZionDeviceScanActivity;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailActivity;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailContract;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailPresenter;
import stubs.backend.BackendServer;
import stubs.transmitter.TransmitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class CgmTest {
    /**
     * Transmitter address; it is the second line of the scan list entry and the device address of
     * the record built in the range test.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Its shadow queues the services the app starts and holds granted permissions; its
     * AlarmManager shadow holds the periodic pull's alarm.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private TransmitterStandIn transmitter;
    /**
     * Set only by bindTransmitter; me, openFromMe and backHome dereference it, so they only work
     * after a bind.
     */
    private ActivityController<HomeActivity> home;
    /**
     * Non-null only when runStartedServices built the BLE service in this test, which is when
     * tearDown destroys it.
     */
    private ServiceController<BluetoothLeService> ble;
    /**
     * Backend user id of the logged-in user; serverStatus filters monitor records by it, so it
     * must be set before any wait that calls serverStatus.
     */
    private String uid;

    @Before
    public void setUp() {
        // Each test gets its own backend, and the shadow adapter reports Bluetooth as on before
        // any screen is built.
        server = TestSupport.backend();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        // ZT-0001 is the device name the scan list, the Me tab and the detail screen are expected
        // to show.
        transmitter = new TransmitterStandIn(ADDRESS, "ZT-0001", 7);
    }

    @After
    public void tearDown() {
        if (ble != null) ble.destroy();
    }

    /** Plays Android's service manager: runs the services the app started. */
    private void runStartedServices() {
        // Drains the queue of started-service intents until it returns null. Any intent not aimed
        // at BluetoothLeService is built as PeriodPullSMTCDataService, so this assumes only those
        // two services are started. A BLE start is built only while no instance exists; later BLE
        // start intents are taken from the queue and dropped, so at most one service is built
        // here.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!i.getComponent().getClassName().equals(BluetoothLeService.class.getName())) {
                Robolectric.buildService(PeriodPullSMTCDataService.class, i).create().startCommand(0, 1);
            } else if (BluetoothLeService.getInstance() == null) {
                ble = Robolectric.buildService(BluetoothLeService.class, i).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Services are run on every poll before the condition is tested, so uploads or pulls that a
     * service start triggers can happen during the wait; the polling and its limit belong to
     * TestSupport.waitFor.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        TestSupport.waitFor(what, () -> {
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    /**
     * Clicks the Me tab and idles so the fragment tagged tab2 exists with a view before the
     * lookup; the id is searched only inside that fragment.
     */
    private View me(int id) {
        home.get().findViewById(R.id.tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get().getSupportFragmentManager().findFragmentByTag("tab2").getView().findViewById(id);
    }

    /** Clicks the Me tab's device area and opens the screen it starts over the home screen. */
    private <T extends Activity> ActivityController<T> openFromMe(Class<T> screen) {
        me(R.id.device_brief_area).performClick();
        // The click only queues the intent on the shadow; asserting the class name catches the
        // device area leading to the wrong screen.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Home is paused and stopped as Android would do when a screen covers it; backHome later
        // restarts it, so the two must be paired.
        home.pause().stop();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen finished: Android ends it and the home screen comes back. */
    private void backHome(ActivityController<?> screen) {
        // The screen must have finished itself; only then is it torn down and home restarted,
        // which requires home to be stopped by openFromMe.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        home.restart().resume();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Acts on the newest dialog only; it fails with a cast or null error if that is not a support
     * AlertDialog, and the idle lets the button's handler run.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the status of this user's monitor record whose duid matches. -1 means the backend
     * has no such record yet, which the waits treat as not sent. The tests expect 1 while
     * monitoring and 2 once ended.
     */
    private int serverStatus(String recordId) {
        for (JsonObject o : server.records("monitor", uid)) if (recordId.equals(o.get("duid").getAsString())) return o.get("status").getAsInt();
        return -1;
    }

    /** Logged in at home; scans from the Me tab, binds the transmitter and waits until it monitors. */
    private MoniteringRecord bindTransmitter(String phone) {
        // uid is set first because the monitoring wait below calls serverStatus.
        uid = TestSupport.loginNewUser(phone).getUser_id();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // as on a device, the home screen's periodic pull runs now and starts the BLE service before any scan
        waitFor("BLE service", () -> BluetoothLeService.getInstance() != null);
        ActivityController<ZionDeviceScanActivity> scan = openFromMe(ZionDeviceScanActivity.class);
        ListView list = scan.get().findViewById(R.id.list);
        // A scan entry is the device name and address joined by a newline; the transmitter must be
        // the first entry, and clicking it starts the bind.
        assertEquals("ZT-0001\n" + ADDRESS, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Binding counts as done when the profile's current record is in status 1 and the backend
        // holds that record too.
        waitFor("monitoring", () -> {
            MoniteringRecord r = AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
            return r != null && r.getStatus() == 1 && serverStatus(r.getDuid()) != -1;
        });
        assertTrue(AppConfigUtil.getIsDeviceLinked());
        backHome(scan);
        // The Me tab's brief is expected to begin with the device name, a newline and the
        // monitoring-since text.
        assertTrue(((TextView) me(R.id.device_brief)).getText().toString().startsWith("ZT-0001\n监测自"));
        // Read again from the profile so the caller gets the record as it stands after binding.
        return AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
    }

    @Test
    public void transmitterIsScannedBoundReadRestartedAndStopped() {
        MoniteringRecord first = bindTransmitter("13900009001");

        // 30 minutes later the periodic pull's alarm fires: 10 readings reach the database, the server and the home tab
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The next scheduled alarm is expected to be the periodic pull's; any service it starts is
        // run by the waitFor below.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Both the record's reading count and the backend's cgm records must reach 10 before the
        // tab is checked.
        waitFor("readings", () -> first.getCGMNumber() == 10 && server.records("cgm", uid).size() == 10);
        home.get().findViewById(R.id.tab_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // last stays 0 when no reading has dataIndex 10, and then "0.0" is expected. With a value
        // of 7.16, %.1f in US locale gives "7.2", the text the home tab must show.
        double last = 0;
        for (JsonObject o : server.records("cgm", uid)) if (o.get("dataIndex").getAsInt() == 10) last = o.get("glucoseValue").getAsDouble();
        assertEquals(String.format(Locale.US, "%.1f", last), text(home.get(), R.id.latest_glucose));

        // detail: status and voltage asked from the transmitter
        ActivityController<DeviceDetailActivity> detail = openFromMe(DeviceDetailActivity.class);
        // Idling lets the status and voltage replies reach the screen before its fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceDetailActivity d = detail.get();
        assertEquals("ZT-0001", text(d, R.id.transmiter_number));
        assertEquals("10", text(d, R.id.cgm_number));
        assertEquals("正在监测", text(d, R.id.monitor_status));
        // Voltage is shown with two decimals and a V suffix.
        assertEquals("3.00V", text(d, R.id.voltage));
        // The restart button stays hidden while the transmitter reports that it is monitoring.
        assertEquals(View.GONE, d.findViewById(R.id.restart_monitoring).getVisibility());

        // 9 minutes on, 同步数据 pulls the 3 new readings at once, without the alarm
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // home_title_right_text is the sync button; no alarm is fired, so the readings can only
        // come from this click.
        d.findViewById(R.id.home_title_right_text).performClick();
        // 13 is the earlier 10 plus the 3 new readings, both locally and on the backend.
        waitFor("synced", () -> first.getCGMNumber() == 13 && server.records("cgm", uid).size() == 13);
        assertEquals("13", text(d, R.id.cgm_number));

        // battery swap: the transmitter lost its session; back on the screen the app relinks and offers a restart
        transmitter.powerOff();
        transmitter.powerOn();
        // Stopping the screen while the transmitter is off lets the app register the lost link,
        // and after idling the profile reports no link.
        detail.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfigUtil.getIsDeviceLinked());
        // Back on screen, the status must read as stopped, which also brings the restart button
        // into view.
        detail.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已经停止监测", text(d, R.id.monitor_status));
        d.findViewById(R.id.restart_monitoring).performClick();
        confirm();
        // The restart is done when the screen finishes and the backend has ended the first record
        // with status 2.
        waitFor("restart", () -> d.isFinishing() && serverStatus(first.getDuid()) == 2);
        MoniteringRecord second = AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord();
        // The restart creates a new current record with a different duid, already in status 1
        // locally.
        assertNotEquals(first.getDuid(), second.getDuid());
        assertEquals(1, second.getStatus());
        // The new record reaches the backend on its own, so it is awaited after the old one has
        // ended.
        waitFor("new record sent", () -> serverStatus(second.getDuid()) == 1);
        backHome(detail);

        // stop: the transmitter confirms, the record ends and is sent to /cgms/device/unbind/
        detail = openFromMe(DeviceDetailActivity.class);
        DeviceDetailActivity d2 = detail.get();
        // Idling lets the status reply arrive before the stop button is used.
        shadowOf(Looper.getMainLooper()).idle();
        d2.findViewById(R.id.end_monitering).performClick();
        confirm();
        // The stop is done when the screen finishes and the backend shows status 2 for the second
        // record; locally no record and no link remain.
        waitFor("stop", () -> d2.isFinishing() && serverStatus(second.getDuid()) == 2);
        assertNull(AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord());
        assertFalse(AppConfigUtil.getIsDeviceLinked());
        backHome(detail);
        // The Me tab's connect button is back to its unlinked label.
        assertEquals("连接", ((TextView) me(R.id.device_connect)).getText().toString());
    }

    @Test
    public void stopWithoutLinkEndsTheRecordLocally() {
        MoniteringRecord record = bindTransmitter("13900009002");
        // The transmitter is off before the detail screen opens, so that screen never sees a link.
        transmitter.powerOff();
        ActivityController<DeviceDetailActivity> detail = openFromMe(DeviceDetailActivity.class);
        detail.recreate();   // rotated: the system recreates the screen and its detail fragment
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfigUtil.getIsDeviceLinked());
        detail.get().findViewById(R.id.end_monitering).performClick();
        confirm();
        // Without a link the record is cleared locally as soon as the stop is confirmed, with no
        // wait; only the backend end is awaited.
        assertNull(AppConfigUtil.getUSERPROFILE().getCurrentMorteringRecord());
        waitFor("unbind", () -> serverStatus(record.getDuid()) == 2);
        backHome(detail);
    }

    @Test
    public void missingRangesAreRunsOfAbsentIndexesAsCountAndFrom() throws SQLException {
        // Record rec-1 is saved so getMissingAGRange has a record whose readings it can look up.
        MoniteringRecord record = new MoniteringRecord("rec-1", "u1", ADDRESS, "ZT-0001", null, null, 1, new Date(), new Date(), null);
        record.saveToDb();
        // -3 lies outside 1 to 10, so it fills no gap.
        for (int i : new int[]{1, 2, 5, 9, -3}) addReading("rec-1", i);
        addReading("rec-2", 3);   // another record's reading
        List<String> ranges = new ArrayList<>();
        for (Integer[] r : record.getMissingAGRange(10)) ranges.add(Arrays.toString(r));
        // Up to index 10 the absent indexes are 3–4, 6–8 and 10. Each pair is [count, first
        // index]: [2, 3], [3, 6] and [1, 10]. The reading with index 3 under rec-2 does not close
        // the first gap.
        assertEquals("[[2, 3], [3, 6], [1, 10]]", ranges.toString());
        // Up to 2 both indexes are present, so the list is empty.
        assertTrue(record.getMissingAGRange(2).isEmpty());
    }

    private static void addReading(String recordId, int index) {
        AverageGlucose ag = new AverageGlucose();
        ag.setMoniteringRecordId(recordId);
        ag.setDataIndex(index);
        // The duid is derived by formDuid from the record id and the index.
        ag.setDuid(AverageGlucose.formDuid(recordId, index));
        ag.saveToDb();
    }

    @Test
    public void statusRepliesBecomePresenterText() {
        // Holds the first argument of the latest call to each view method, keyed by method name.
        Map<String, Object> shown = new HashMap<>();
        // The proxy stores args[0] for every call, so any view method the presenter calls here
        // must take at least one argument.
        DeviceDetailContract.view view = (DeviceDetailContract.view) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceDetailContract.view.class}, (p, m, args) -> shown.put(m.getName(), args[0]));
        // The first constructor argument is null, so the test only passes if setMonitorStatus does
        // not use it.
        DeviceDetailPresenter presenter = new DeviceDetailPresenter(null, view);
        presenter.setMonitorStatus(BluetoothLeService.ACTION_IS_MONITORING);
        assertEquals("正在监测", shown.get("setMonitorStatus"));
        assertEquals(false, shown.get("showRestartView"));
        presenter.setMonitorStatus(BluetoothLeService.ACTION_NOT_MONITORING);
        assertEquals("已经停止监测", shown.get("setMonitorStatus"));
        assertEquals(true, shown.get("showRestartView"));
        // After clearing, a voltage action must cause no view call at all.
        shown.clear();
        presenter.setMonitorStatus(BluetoothLeService.ACTION_NEW_VOLTAGE);
        assertTrue(shown.isEmpty());
    }
}
