/*
 * Drives the Libre import screen, the home screen, the record list and the report views under
 * Robolectric against the BackendServer from TestSupport.backend(). Each test logs in a fresh user
 * and sets a shared-preference flag that says whether a reader is attached. It then opens
 * GetLibreDataActivity through open and confirms the upload dialog through upload. waitForSent
 * polls the local AverageGlucose table, and the test compares those rows with the "cgm" and
 * "libre" records the server received. When a test needs a record in progress, seedOngoing first
 * posts an open record through ZionHttpClient; times are compared as sdf text, so seeded times are
 * cut to whole minutes or seconds.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.FileUtil;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.libre.LibreRecord;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.GetLibreDataActivity;
import jaltatec.com.zktcgms.ui.activities.HomeActivity;
import jaltatec.com.zktcgms.ui.activities.OgmListActivity;
import jaltatec.com.zktcgms.ui.activities.WebviewLandscopeActivity;
import jaltatec.com.zktcgms.ui.activities.adapter.OgmListAdapter;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LibreTest {
    /**
     * One day in milliseconds; the trailing 1000L turns the product into a long: 24 * 3600 =
     * 86400, times 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * The pattern the start_time and end_time fields show and the libre record stores; shown
     * parses the screen text back with it.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private BackendServer server;

    @Before
    public void setUp() {
        // A fresh handle per test; each test also logs in its own phone number, so records from
        // different tests never mix.
        server = TestSupport.backend();
    }

    @Test
    public void readerImportUploadsReadingsAndNewRecord() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13900000801");
        GetLibreDataActivity a = open(true);
        // Both ends are read back from the screen, so the assertions below check against what the
        // activity chose and not against a computed value.
        Date start = shown(a, R.id.start_time), end = shown(a, R.id.end_time);
        // day-gap rule: the range reaches back to the current sensor's first reading (5 days), not over the 2-day gap
        assertEquals(5 * DAY, end.getTime() - start.getTime(), 60000);
        upload(a);
        List<AverageGlucose> saved = waitForSent(user);
        // The one-second slack covers the milliseconds the displayed start drops: a start shown as
        // 10:00:00 still accepts a reading at 09:59:59.500.
        for (AverageGlucose g : saved) assertTrue(g.getCollectTime().getTime() >= start.getTime() - 1000);
        // Every local reading was pushed as exactly one cgm record.
        assertEquals(saved.size(), server.records("cgm", user.getUser_id()).size());
        JsonObject rec = server.records("libre", user.getUser_id()).get(0);
        // The libre record carries the same record id as the readings saved under it.
        assertEquals(saved.get(0).getMoniteringRecordId(), rec.get("recordId").getAsString());
        assertEquals(sdf.format(start), rec.get("startTime").getAsString());
        assertEquals(sdf.format(end), rec.get("latestDataTime").getAsString());
        // A newly read sensor gets a device serial, unlike the continued record in the third test,
        // which has none.
        assertTrue(rec.get("deviceSN").getAsString().startsWith("JGMA"));

        // The home screen is built after the upload, so latest_glucose must show the newest
        // reading, formatted to one decimal.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AverageGlucose newest = saved.get(0);
        // queryForEq returns rows in no guaranteed order, so the newest reading is found by
        // scanning collect times.
        for (AverageGlucose g : saved) if (g.getCollectTime().after(newest.getCollectTime())) newest = g;
        assertEquals(String.format("%.1f", newest.getGlucoseValue()), text(home, R.id.latest_glucose));
    }

    @Test
    public void readingsOutsideChosenRangeAreDropped() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13900000802");
        GetLibreDataActivity a = open(true);
        long end = shown(a, R.id.end_time).getTime();
        // from is the shown end cut to the whole minute minus one day, and to is twelve hours
        // later. Example: an end of 14:37:45 gives from = 14:37:00 on the previous day and to =
        // 02:37:00 today. The cut is needed because the picker only sets minutes.
        long from = end / 60000 * 60000 - DAY, to = from + DAY / 2;
        pick(a, R.id.start_time_area, from);
        pick(a, R.id.end_time_area, to);
        assertEquals(sdf.format(new Date(from)), text(a, R.id.start_time));
        upload(a);
        List<AverageGlucose> saved = waitForSent(user);
        assertTrue(saved.size() >= 49 && saved.size() <= 51);   // 12 hours of 15-minute readings and 8-hourly scans
        for (AverageGlucose g : saved) {
            // Both bounds are inclusive, so readings exactly at from or to are kept.
            assertTrue(g.getCollectTime().getTime() >= from && g.getCollectTime().getTime() <= to);
        }
        assertEquals(saved.size(), server.records("cgm", user.getUser_id()).size());
        JsonObject rec = server.records("libre", user.getUser_id()).get(0);
        // The record's start and latest data time are the chosen bounds, not the times of the
        // first and last readings kept.
        assertEquals(sdf.format(new Date(from)), rec.get("startTime").getAsString());
        assertEquals(sdf.format(new Date(to)), rec.get("latestDataTime").getAsString());
    }

    @Test
    public void ongoingRecordContinuesFromItsLatestDataWithStableDuids() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13900000803");
        // Two days back, cut to the whole minute so that the seeded time survives the round trip
        // through sdf and the pickers; the seeded record spans the day before it.
        long latest = System.currentTimeMillis() / 60000 * 60000 - 2 * DAY;
        seedOngoing("ogm-803", latest - DAY, latest);
        GetLibreDataActivity a = open(true);
        // With an ongoing record, the import starts at that record's latest data time instead of
        // the sensor's first reading.
        assertEquals(sdf.format(new Date(latest)), text(a, R.id.start_time));
        Date end = shown(a, R.id.end_time);
        upload(a);
        List<AverageGlucose> saved = waitForSent(user);
        for (AverageGlucose g : saved) {
            // All new readings join the seeded record instead of opening a new one.
            assertEquals("ogm-803", g.getMoniteringRecordId());
            assertTrue(g.getCollectTime().getTime() >= latest);
        }
        List<JsonObject> pushed = server.records("cgm", user.getUser_id());
        for (JsonObject o : pushed) {
            // Each duid is the record id, an underscore and the data index, so a reading read
            // again gets the same duid.
            assertEquals("ogm-803_" + o.get("dataIndex").getAsInt(), o.get("duid").getAsString());
        }
        JsonObject rec = server.records("libre", user.getUser_id()).get(0);
        // Continuing a record keeps its original start time; only latestDataTime moves forward to
        // the new end.
        assertEquals(sdf.format(new Date(latest - DAY)), rec.get("startTime").getAsString());
        assertEquals(sdf.format(end), rec.get("latestDataTime").getAsString());
        assertFalse(rec.has("deviceSN"));

        // reading the same span again under the same record replaces the readings instead of adding
        a = open(true);
        // The start is moved back to the earlier upload's start so the same span is read a second
        // time; with the stable duids, both the local and the server counts stay unchanged.
        pick(a, R.id.start_time_area, latest);
        upload(a);
        assertEquals(saved.size(), waitForSent(user).size());
        assertEquals(pushed.size(), server.records("cgm", user.getUser_id()).size());
    }

    @Test
    public void withoutReaderOngoingRecordShowsItsSpanAndCanBeEnded() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13900000804");
        GetLibreDataActivity a = open(false);
        // Without a reader, a toast reports the missing device and the message says there is no
        // ongoing record; nothing can be uploaded.
        assertEquals("该手机不支持连接设备，或者没有连接设备", ShadowToast.getTextOfLatestToast());
        assertEquals("当前没有正在进行的纪录", text(a, R.id.message));
        assertEquals(View.GONE, a.findViewById(R.id.upload).getVisibility());
        TextView reconnect = a.findViewById(R.id.home_title_right_text);
        assertNotEquals("readable on the title bar", a.getColor(R.color.main_theme_blue), reconnect.getCurrentTextColor());
        // the reader is attached and 重新连接 tapped: it is read, and the range and the upload are offered
        reconnect(a, true);
        // Once the reader is attached, the same five-day range as in the first test is offered.
        assertEquals(5 * DAY, shown(a, R.id.end_time).getTime() - shown(a, R.id.start_time).getTime(), 60000);
        for (int id : new int[]{R.id.start_time_area, R.id.end_time_area, R.id.end_time_divider, R.id.upload}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, a.findViewById(R.id.message).getVisibility());

        // Cut to whole seconds only, because these times are checked as text and never set through
        // a picker.
        long latest = System.currentTimeMillis() / 1000 * 1000 - DAY;
        seedOngoing("ogm-804", latest - 3 * DAY, latest);
        a = open(false);
        // Without a reader, the record's start and latest data time are shown read-only, with no
        // upload.
        assertEquals(sdf.format(new Date(latest - 3 * DAY)), text(a, R.id.start_time));
        assertEquals(sdf.format(new Date(latest)), text(a, R.id.end_time));
        assertEquals(View.GONE, a.findViewById(R.id.upload).getVisibility());
        // with the reader the span becomes an editable range from the record's latest data, then without it read-only again
        reconnect(a, true);
        // The label and the value are joined with one space to compare them as a single line.
        assertEquals("开始时间 " + sdf.format(new Date(latest)), text(a, R.id.start_time_label) + " " + text(a, R.id.start_time));
        assertEquals(View.GONE, a.findViewById(R.id.stop).getVisibility());
        // A click listener on the end field means the range can be edited while the reader is
        // attached.
        assertTrue(a.findViewById(R.id.end_time_area).hasOnClickListeners());
        // Detaching the reader again brings back the read-only label and the stop button that ends
        // the record.
        reconnect(a, false);
        assertEquals("已上传数据开始时间", text(a, R.id.start_time_label));
        a.findViewById(R.id.stop).performClick();
        confirm();
        // The activity finishes once the end is accepted; the server record then has an endTime,
        // and the locally stored record is cleared.
        TestSupport.waitFor("record ended", a::isFinishing);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records("libre", user.getUser_id()).get(0).has("endTime"));
        assertNull(AppConfigUtil.getOGMRecord());
    }

    @Test
    public void recordsListedReportOpensAndPdfSaved() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13900000805");
        // The seeded record runs from two days ago to one day ago; the loop then saves three
        // readings at 15, 30 and 45 minutes (900000 ms steps) after the start, with values 6, 7
        // and 8.
        long start = System.currentTimeMillis() / 1000 * 1000 - 2 * DAY;
        seedOngoing("ogm-805", start, start + DAY);
        for (int i = 1; i <= 3; i++) {
            AverageGlucose g = new AverageGlucose();
            g.setUser_id(user.getUser_id());
            g.setMoniteringRecordId("ogm-805");
            g.setDataIndex(i);
            // Duids are built with the app's own helper so the readings look as if they came from
            // an import.
            g.setDuid(AverageGlucose.formDuid("ogm-805", i));
            g.setCollectTime(start + i * 900000L);
            g.setGlucoseValue(5 + i);
            g.saveToDb();
        }
        // Pushes the unsent local rows; the wait ends when all three have reached the server.
        AverageGlucose.uploadAGFromAPI();
        TestSupport.waitFor("readings pushed", () -> server.records("cgm", user.getUser_id()).size() == 3);

        OgmListActivity list = Robolectric.buildActivity(OgmListActivity.class).setup().get();
        RecyclerView rv = list.findViewById(R.id.ogm_list);
        // One row for the one seeded record.
        TestSupport.waitFor("list", () -> rv.getChildCount() == 1);
        View row = rv.getChildAt(0);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(minutes.format(new Date(start)), ((TextView) row.findViewById(R.id.ogm_from)).getText().toString());
        Date shownEnd = new Date(start + 15 * DAY);   // an ongoing record's end is shown as start + 15 days
        assertEquals(minutes.format(shownEnd), ((TextView) row.findViewById(R.id.ogm_to)).getText().toString());

        row.findViewById(R.id.view_report).performClick();
        // view_report starts WebviewLandscopeActivity with the record id as its extra.
        Intent report = shadowOf(list).getNextStartedActivity();
        assertEquals("ogm-805", report.getStringExtra(WebviewLandscopeActivity.OGM_ID));
        WebviewLandscopeActivity web = Robolectric.buildActivity(WebviewLandscopeActivity.class, report).setup().get();
        // The page the WebView loaded is fetched again directly, to check that it reports this
        // record and its three readings.
        String url = shadowOf((WebView) web.findViewById(R.id.report_web)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("ogm-805") && html.contains("3 readings"));
        }

        row.findViewById(R.id.down_report).performClick();
        TestSupport.waitFor("download", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载完成"));
        SimpleDateFormat day = new SimpleDateFormat("yyMMdd");
        // The file name is two yyMMdd stamps, from the start and the shown end, joined into 12
        // digits.
        File pdf = FileUtil.getFile("report", day.format(new Date(start)) + day.format(shownEnd), "pdf");
        // Read as US-ASCII because only the PDF header, the trailer and an ASCII phrase are
        // checked.
        String body = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(body.startsWith("%PDF-") && body.contains("3 readings") && body.trim().endsWith("%%EOF"));

        // A record with neither a start nor an end time is listed with empty times.
        OgmListAdapter adapter = new OgmListAdapter(list, Collections.singletonList(new LibreRecord()));
        // The row is inflated into the list's own RecyclerView, so it uses the same layout as the
        // real rows.
        OgmListAdapter.ViewHolder holder = adapter.onCreateViewHolder(rv, 0);
        adapter.onBindViewHolder(holder, 0);
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.ogm_to)).getText().toString());
    }

    /** Opens the import screen as the me tab does and waits until the reader was read (or found missing). */
    private GetLibreDataActivity open(boolean readerAttached) {
        // The flag must be stored before the activity is built, because reading begins shortly
        // after setup.
        attach(readerAttached);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetLibreDataActivity.class)
                .putExtra(GetLibreDataActivity.IS_COME_FROM_HOME, true);
        GetLibreDataActivity a = Robolectric.buildActivity(GetLibreDataActivity.class, intent).setup().get();
        waitForReader(a);
        return a;
    }

    /** Attaches or detaches the reader, taps 重新连接 and waits as {@link #open} does. */
    private static void reconnect(GetLibreDataActivity a, boolean readerAttached) {
        attach(readerAttached);
        // home_title_right_text is the reconnect button in the title bar.
        a.findViewById(R.id.home_title_right_text).performClick();
        waitForReader(a);
    }

    private static void attach(boolean readerAttached) {
        // Mode 0 is private mode; commit writes synchronously, so the flag is in place before the
        // activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("zion_config", 0).edit()
                .putBoolean("libre_reader_attached", readerAttached).commit();
    }

    private static void waitForReader(GetLibreDataActivity a) {
        TestSupport.waitFor("reader", () -> {
            // Each poll moves the main looper clock forward, so the delayed read can run. The
            // reconnect button becoming enabled again marks the read as finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // reading starts 2 s after setup
            return a.findViewById(R.id.home_title_right_text).isEnabled();
        });
    }

    /** A record started earlier (as by another phone), still open. */
    private void seedOngoing(String id, long from, long latest) throws Exception {
        Map<String, String> map = new HashMap<>();
        // The record is posted with the logged-in user's token and id, so it belongs to that user.
        map.put("token", AppConfigUtil.getUSERPROFILE().getToken());
        map.put("userId", AppConfigUtil.getUSERPROFILE().getUser_id());
        map.put("recordId", id);
        map.put("from", sdf.format(new Date(from)));
        map.put("latestDataTime", sdf.format(new Date(latest)));
        // A null error in the response body means the server accepted the record.
        assertNull(new ZionHttpClient().uploadLibre().upload(map).execute().body().error);
    }

    private void upload(GetLibreDataActivity a) {
        a.findViewById(R.id.upload).performClick();
        confirm();
        // A finishing activity marks the upload as done.
        TestSupport.waitFor("upload", a::isFinishing);
    }

    private static void confirm() {
        // Idling first lets the confirmation dialog appear before the latest dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user's readings in the DB once all are marked sent. */
    private static List<AverageGlucose> waitForSent(UserProfile user) throws Exception {
        Dao<AverageGlucose, String> dao = AppConfigUtil.getDatabaseHelper(RuntimeEnvironment.getApplication()).getDao(AverageGlucose.class);
        TestSupport.waitFor("readings sent", () -> {
            try {
                // The wait counts rows of all users: it ends when no row is unsent and at least
                // one row exists; the result is then filtered by user.
                return dao.queryBuilder().where().eq("isSend", false).countOf() == 0 && dao.countOf() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return dao.queryForEq("user_id", user.getUser_id());
    }

    /** Sets the time picker popup of a field to the minute and confirms it. */
    private static void pick(Activity a, int areaId, long millis) {
        a.findViewById(areaId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup holds a button bar as its first child and the date and time pickers as its
        // second; the bar's third child confirms.
        ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup pickers = (ViewGroup) root.getChildAt(1);
        Calendar c = Calendar.getInstance();
        // Calendar uses the default time zone, the same one sdf uses, so the picked fields match
        // the formatted text.
        c.setTimeInMillis(millis);
        ((DatePicker) pickers.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pickers.getChildAt(1)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) pickers.getChildAt(1)).setMinute(c.get(Calendar.MINUTE));
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // Idling lets the confirmed time reach the field before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Date shown(Activity a, int id) throws Exception {
        // Throws ParseException when the field is empty or not in the sdf pattern, which fails the
        // test.
        return sdf.parse(text(a, id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
