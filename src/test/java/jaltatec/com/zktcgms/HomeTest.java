/*
 * Covers the home activity's three tabs, the personal information screen and the about screen
 * under Robolectric, each test logging in a new user against a fresh backend. Data reaches the
 * screens by writing entities straight to the database or the profile, then switching tabs or
 * restarting the activity. What leaves the app is checked through the backend's user and record
 * views. Dialog helpers act on the newest dialog and idle the main looper after each click.
 * Started screens are taken from the activity shadow's queue in order, so each click that starts
 * one is followed by one started call.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.*;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.bluetooth.BluetoothLeService;
import jaltatec.com.zktcgms.entities.*;
import jaltatec.com.zktcgms.entities.device.*;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.*;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;
import jaltatec.com.zktcgms.wxapi.WXEntryActivity;
import stubs.backend.BackendServer;

/** The home, data and me tabs, personal information, about. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * One minute in milliseconds; reading and record times are given as offsets back from now.
     */
    private static final long MIN = 60000L;
    private BackendServer server;
    /**
     * Set by login; field and the server.user lookups find the user by it, so login must run
     * first.
     */
    private String phone;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void homeTabShowsLatestReadingBatteryAndLastDayChart() {
        String uid = login("13900000401").getUser_id();
        ActivityController<HomeActivity> c = home();
        HomeActivity a = c.get();
        View v = tab(a, 0);
        // No readings yet, and the default reference range is shown.
        assertEquals("暂无数据", text(v, R.id.latest_glucose));
        assertEquals("参考范围 3.9-10.0 mmol/L", text(v, R.id.ref_glucose_label));
        // the reference row opens the targets; once they are saved there, the home tab shows them
        click(v.findViewById(R.id.ref_glucose_area));
        c.pause().stop();
        // The targets screen is built from the intent that the reference row's click started.
        GlucoseCriteriaActivity goals = Robolectric.buildActivity(GlucoseCriteriaActivity.class, started(a, GlucoseCriteriaActivity.class)).setup().get();
        // Same order as edits: fasting low and high, then after-meal low and high.
        String[] targets = {"4.4", "7.0", "4.4", "10.0"};
        int[] edits = {R.id.fasting_low, R.id.fasting_high, R.id.after_meal_low, R.id.after_meal_high};
        for (int i = 0; i < edits.length; i++) ((EditText) goals.findViewById(edits[i])).setText(targets[i]);
        click(goals.findViewById(R.id.title_right));
        // Polled until the targets screen finishes itself after saving.
        TestSupport.waitFor("targets saved", goals::isFinishing);
        // Home comes back to the front, and the label is polled because the new targets may appear
        // after the resume.
        c.restart().start().resume();
        TestSupport.waitFor("targets shown", () -> text(v, R.id.ref_glucose_label).equals("参考范围 空腹 4.4-7.0 餐后 4.4-10.0 mmol/L"));
        a.sendBroadcast(new Intent(BluetoothLeService.ACTION_NEW_VOLTAGE).setPackage(a.getPackageName())
                .putExtra(BluetoothLeService.EXTRA_DATA, new byte[]{4, 0, 0, 0x0b, (byte) 0xb8}));   // AC reply: 3000 mV
        idle();
        // A reply of 3000 mV is expected to show the full battery icon.
        assertEquals(R.mipmap.battery_full, resId(v, R.id.battery_status));
        // The readings are 30 hours, 20 minutes and 5 minutes old; 30 * 60 minutes is 30 hours.
        reading(uid, 30 * 60 * MIN, 12.0);
        reading(uid, 20 * MIN, 6.0);
        AverageGlucose last = reading(uid, 5 * MIN, 7.2);
        // Leaving the home tab and returning is what makes it show the new readings.
        showTab(a, R.id.tab_me);
        showTab(a, R.id.tab_home);

        assertEquals("7.2", text(v, R.id.latest_glucose));
        assertEquals("mmol/L", text(v, R.id.latest_glucose_meter));
        assertEquals(new SimpleDateFormat("HH:mm").format(last.getCollectTime()), text(v, R.id.latest_glucose_time));
        // The latest reading, 7.2, follows 6.0, and the trend icon must point up.
        assertEquals(R.mipmap.trend_up, resId(v, R.id.glucose_trend));
        WebView web = v.findViewById(R.id.device_content_view);
        // The chart page load is faked; the tab then sends its points as a javascript: URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:setData("));
        // 19 is the length of "javascript:setData(", and the last character is the closing
        // parenthesis, so what remains is the JSON array of points.
        JsonArray points = JsonParser.parseString(js.substring(19, js.length() - 1)).getAsJsonArray();
        // The 30-hour-old reading is outside the last 24 hours, which leaves 2 points, oldest
        // first.
        assertEquals("the last 24 hours", 2, points.size());
        assertEquals(6.0, points.get(0).getAsJsonObject().get("y").getAsDouble(), 1e-9);
        // x is the collect time in epoch milliseconds.
        assertEquals(last.getCollectTime().getTime(), points.get(1).getAsJsonObject().get("x").getAsLong());
    }

    @Test
    public void dataTabListsNewestFirstOpensEachRecordAddsNewOnesAndIsFreshWhenShownAgain() {
        String uid = login("13900000402").getUser_id();
        long now = System.currentTimeMillis();
        // One entry of each kind, 10 to 80 minutes old, so newest-first order is the order they
        // are saved here.
        new Examine(uid, "ex", new Date(now - 10 * MIN), new ArrayList<>(), new ArrayList<>()).saveToDb();
        reading(uid, 20 * MIN, 5.5);
        new Meal(uid, "me", 1, new Date(now - 30 * MIN), new ArrayList<>()).saveToDb();
        record(uid, "in", now - 40 * MIN, 2);
        new Sport(uid, "sp", 1, new Date(now - 50 * MIN), 30).saveToDb();
        record(uid, "md", now - 60 * MIN, 1);
        record(uid, "ot", now - 70 * MIN, 3, 3);
        record(uid, "mx", now - 80 * MIN, 1, 2);
        HomeActivity a = home().get();
        showTab(a, R.id.tab_data);
        View v = tab(a, 1);
        assertEquals("数据", text(v, R.id.data_title));
        ListView list = v.findViewById(R.id.data_list);
        // Each row gives the kind label, the screen it opens, the duid the passed JSON must
        // contain and, for medicine, the TYPE extra. A one-element row is a glucose reading, which
        // opens nothing. Types 3 and 3 show as 用药 with TYPE 3, while types 1 and 2 show as 用药 with
        // TYPE -1.
        Object[][] rows = {{"检查", ExamineActivity.class, "ex"}, {"血糖"}, {"饮食", MealActivity.class, "me"},
                {"胰岛素", MedicineActivity.class, "in", 2}, {"运动", SportActivity.class, "sp"}, {"用药", MedicineActivity.class, "md", 1},
                {"用药", MedicineActivity.class, "ot", 3}, {"用药", MedicineActivity.class, "mx", -1}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i][0], text(list.getAdapter().getView(i, null, list), R.id.item_kind));
            // performItemClick(null, i, i) calls the list's item click listener directly, with no
            // row view.
            list.performItemClick(null, i, i);
            if (rows[i].length == 1) {
                assertNull("a reading opens nothing", shadowOf(a).getNextStartedActivity());
                continue;
            }
            Intent intent = started(a, (Class<?>) rows[i][1]);
            // PASSING_DATA holds the entry as JSON; finding its quoted duid shows the clicked
            // entry was passed.
            assertTrue(intent.getStringExtra("PASSING_DATA").contains("\"" + rows[i][2] + "\""));
            if (rows[i].length > 3) assertEquals(rows[i][3], intent.getIntExtra(MedicineActivity.TYPE, 0));
        }

        // Each add button comes with its screen and expected TYPE; 0 also stands for no extra,
        // since getIntExtra defaults to 0. New entries carry no PASSING_DATA.
        Object[][] adds = {{R.id.data_add_sport, SportActivity.class, 0}, {R.id.data_add_meal, MealActivity.class, 0},
                {R.id.data_add_medicine, MedicineActivity.class, 1}, {R.id.data_add_insulin, MedicineActivity.class, 2},
                {R.id.data_add_examine, ExamineActivity.class, 0}};
        for (Object[] add : adds) {
            click(v.findViewById((int) add[0]));
            Intent intent = started(a, (Class<?>) add[1]);
            assertNull(intent.getStringExtra("PASSING_DATA"));
            assertEquals(add[2], intent.getIntExtra(MedicineActivity.TYPE, 0));
        }

        Sport added = new Sport(uid, "sp2", 2, new Date(), 20);   // as SportActivity saves one
        added.saveToDb();
        // The sport is also added to the profile's sport list, as the sport screen does when it
        // saves.
        AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getSports(), added);
        // Switching away and back rebuilds the data list; the new sport, dated now, must come
        // first.
        showTab(a, R.id.tab_home);
        showTab(a, R.id.tab_data);
        assertEquals(added, list.getAdapter().getItem(0));
    }

    @Test
    public void meTabShowsProfileAndEachEntryOpensItsScreen() {
        UserProfile u = login("13900000403");
        u.setMembername("张三");
        u.setMobileNumber(phone);
        // The photo is a small PNG written to the files directory.
        u.setPhoto(png("me.png").getAbsolutePath());
        ActivityController<HomeActivity> c = home();
        HomeActivity a = c.get();
        showTab(a, R.id.tab_me);
        View v = tab(a, 2);
        assertEquals("张三", text(v, R.id.name));
        assertEquals("账号：" + phone, text(v, R.id.username));
        ImageView icon = v.findViewById(R.id.icon);
        TestSupport.waitFor("photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // Picasso's fit() waits for a drawn frame
            // The icon counts as loaded once its drawable is Picasso's; the type is compared by
            // simple class name.
            return icon.getDrawable() != null && icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
        // Each Me tab area and the screen it must start. With no current record, the device area
        // leads to the scan screen.
        Object[][] entries = {{R.id.icon_area, UserInfoActivity.class}, {R.id.get_libre_area, GetLibreDataActivity.class},
                {R.id.ogm_area, OgmListActivity.class}, {R.id.diabete_goal_area, GlucoseCriteriaActivity.class},
                {R.id.medicine_plan_area, MedicinePlanActivity.class}, {R.id.examine_area, ExamineListActivity.class},
                {R.id.other_equipment_area, MyEquipmentActivity.class}, {R.id.about_us_area, AboutUsActivity.class},
                {R.id.device_brief_area, ZionDeviceScanActivity.class}};
        for (Object[] e : entries) {
            click(v.findViewById((int) e[0]));
            started(a, (Class<?>) e[1]);
        }

        // With a current record saved, the device area must lead to the detail screen instead.
        new MoniteringRecord("mr", u.getUser_id(), "E1", "CGM-403", "S1", "B1", 1, new Date(), new Date(), null).saveToDb();
        c.pause().stop().restart().start().resume();   // back from the scan screen
        idle();
        assertTrue(text(v, R.id.device_brief).startsWith("CGM-403\n监测自"));
        click(v.findViewById(R.id.device_brief_area));
        // The record is passed as JSON under MORNITERING_RECORD, and "mr" is its duid.
        assertTrue(started(a, DeviceDetailActivity.class).getStringExtra(DeviceDetailActivity.MORNITERING_RECORD).contains("\"mr\""));
    }

    @Test
    public void logOutTellsTheServerReturnsToLoginAndTheNextStartIsLoggedOut() throws Exception {
        UserProfile u = login("13900000404");
        // Token and uid are kept to try a request with them after logging out.
        String token = u.getToken(), uid = u.getUser_id();
        HomeActivity a = home().get();
        showTab(a, R.id.tab_me);
        click(tab(a, 2).findViewById(R.id.logout));
        // The local login flag drops as soon as the button is clicked.
        assertFalse(AppConfigUtil.getIsLogedIn());
        // The login screen is started later, so its intent is polled for.
        TestSupport.waitFor("login screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        // FLAG_ACTIVITY_CLEAR_TASK clears the task before login starts, so the home screen is not
        // left beneath it.
        assertTrue((started(a, LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The backend must refuse a user-info request made with the old token.
        assertFalse("the request carried the token, now void", new ZionHttpClient().getLoginService().getUserInfo(
                new RequireUserInfoHttpExchangeUpEntity("u", 64, "1", token, uid)).execute().body().getSuccess());

        // Running init again plays a fresh start, and no profile is restored.
        AppConfigUtil.init(RuntimeEnvironment.getApplication());   // the next start of the app
        assertNull(AppConfigUtil.getUSERPROFILE());
        // A logged-out start finishes home at once and starts login instead.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        started(again, LoginActivity.class);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        View w = Robolectric.buildActivity(AboutUsActivity.class).setup().get().getWindow().getDecorView();
        assertFalse(text(w, R.id.about_name).isEmpty());
        // The version line is 版本 followed by AppConfigUtil's version.
        assertEquals("版本 " + AppConfigUtil.getVersion(), text(w, R.id.about_version));
    }

    @Test
    public void personalFieldsReachTheServerTheProfileAndTheScreen() throws Exception {
        login("13900000405");
        UserInfoActivity a = userInfo();
        // Each field call clicks an area, answers its dialog, and waits until the backend and the
        // profile hold the same JSON. The last argument says whether the profile object must also
        // be replaced by a reload.
        field(a, R.id.name_area, () -> input("李四"), "membername", "\"李四\"", false);
        // The location picker's first offer is accepted, and its province, city and district are
        // sent as an object.
        field(a, R.id.location_area, HomeTest::ok, "location", "{\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"东城区\"}", false);
        // Dictionary codes start at 1 (see userInfo), so list position 1 sends code "2"; for sex
        // that is 女.
        field(a, R.id.gender_area, () -> choose(1), "sex", "\"2\"", true);
        field(a, R.id.diabete_type_area, () -> choose(1), "diabetesType", "\"2\"", true);
        // Position 2 is code "3", 重度.
        field(a, R.id.sport_level_area, () -> choose(2), "sport_level", "\"3\"", true);
        // DatePickerDialog months are zero-based, so month 0 is January.
        field(a, R.id.diabete_start_time_area, () -> date(2010, 0, 2), "firstDiagnosedDate", "\"2010-01-02\"", false);
        field(a, R.id.height_area, () -> input("172.5"), "height", "\"172.5\"", true);
        field(a, R.id.weight_area, () -> input("65"), "weight", "\"65\"", true);
        // Without a birthday, the basal metabolic rate shows "-".
        assertEquals("no birthday, no basal metabolic rate", "-", text(a.getWindow().getDecorView(), R.id.bmr));
        // Month 4 is May.
        field(a, R.id.birthday_area, () -> date(1980, 4, 5), "birthday", "\"1980-05-05\"", true);
        int age = Period.between(LocalDate.of(1980, 5, 5), LocalDate.now()).getYears();
        // The rate is 10·weight + 6.25·height − 5·age − 161, rounded. At age 44: 650 + 1078.125 −
        // 220 − 161 = 1347.125, shown as 1347千卡.
        assertEquals(Math.round(10 * 65 + 6.25 * 172.5 - 5 * age - 161) + "千卡", text(a.getWindow().getDecorView(), R.id.bmr));
        // Positions 0 and 2 are toggled, then confirmed; they are sent as codes [1,3] and shown
        // joined by a comma.
        field(a, R.id.complication_area, () -> {
            choose(0);
            choose(2);
            ok();
        }, "complications", "[1,3]", false);
        // hbA1c is sent as a number, not as a string.
        field(a, R.id.hab1cin3month_area, () -> input("6.5"), "hbA1c", "6.5", false);

        String[] shown = {"李四", "北京市 北京市 东城区", "女", "2型糖尿病", "重度", "1980-05-05", "2010-01-02", "172.5", "65",
                "视网膜病变,周围神经病变", "6.5"};
        int[] ids = {R.id.name, R.id.location, R.id.gender, R.id.diabete_type, R.id.sport_level, R.id.birthday,
                R.id.diabete_start_time, R.id.height, R.id.weight, R.id.complication, R.id.hab1cin3month};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(a.getWindow().getDecorView(), ids[i]));
        // Reading the profile back from the database shows the fields were stored, not only held
        // in memory.
        UserProfile stored = AppConfigUtil.getDatabaseHelper(a).getUserProfileStringDao().queryForId(AppConfigUtil.getUSERPROFILE().getUser_id());
        assertEquals("东城区 2010-01-02 [1, 3] 6.5", stored.getLocation().getDistrict() + " " + stored.getFirstDiagnosedDate()
                + " " + stored.getComplication() + " " + stored.getHbA1c());

        // The change is taken, the reload after it refused (its token is void by then): the reply is logged.
        click(a.findViewById(R.id.gender_area));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Only logs under the _wy tag are searched for the refusal text.
        AppConfigUtil.getUSERPROFILE().setToken("void");
        TestSupport.waitFor("refused reload", () -> ShadowLog.getLogsForTag("_wy").stream().anyMatch(l -> l.msg.contains("登录已失效")));
        // Position 0 is code "1" (男); the backend keeps it even though the reload failed.
        assertEquals("\"1\"", String.valueOf(server.user(phone).get("sex")));
    }

    @Test
    public void weChatBindingFillsTheProfileThenAPhotoIsPickedAndCropped() throws Exception {
        login("13900000406");
        UserInfoActivity a = userInfo();
        View w = a.getWindow().getDecorView();
        click(a.findViewById(R.id.binding_weixin_area));   // the request goes to WeChat, which answers the app's entry activity
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-406";
        // The entry activity is built with the reply intent, as the WeChat app would start it.
        Robolectric.buildActivity(WXEntryActivity.class, weChatReply(resp)).setup();
        // Polled until the backend has a name, the screen shows one and the profile holds a photo
        // path.
        TestSupport.waitFor("binding", () -> server.user(phone).has("membername") && text(w, R.id.name).length() > 0
                && AppConfigUtil.getUSERPROFILE().getPhoto() != null);
        String nickname = server.user(phone).get("membername").getAsString();
        // The backend gives a nickname starting with 微信用户 and stores an openId.
        assertTrue(nickname.startsWith("微信用户") && server.user(phone).has("openId"));
        assertEquals("广东", server.user(phone).getAsJsonObject("location").get("province").getAsString());
        assertTrue(AppConfigUtil.getUSERPROFILE().isWXBinded());
        // decodeFile returning a bitmap shows the photo path is a readable local image.
        assertNotNull("the avatar is a local image", BitmapFactory.decodeFile(AppConfigUtil.getUSERPROFILE().getPhoto()));
        assertEquals(nickname, text(w, R.id.name));
        // The binding area is disabled once the account is bound.
        assertFalse(a.findViewById(R.id.binding_weixin_area).isEnabled());

        click(a.findViewById(R.id.icon));
        choose(1);   // 从相册中选择
        // The gallery pick uses ACTION_PICK, and its result carries a PNG file uri.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("gallery.png"))));
        // The pick is followed by a crop request started for result.
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        File out = png(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());   // what the crop app does
        // The crop result is empty; the cropped image is at the EXTRA_OUTPUT path written above.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        String uid = AppConfigUtil.getUSERPROFILE().getUser_id();
        // The database profile holds the cropped file's path.
        assertEquals(out.getPath(), AppConfigUtil.getDatabaseHelper(a).getUserProfileStringDao().queryForId(uid).getPhoto());
        // A crop cancelled after the system recreated the screen leaves the photo as it was.
        Robolectric.buildActivity(UserInfoActivity.class).setup().get().onActivityResult(444, Activity.RESULT_CANCELED, null);
        assertEquals(out.getPath(), AppConfigUtil.getUSERPROFILE().getPhoto());
    }

    @Test
    public void heightWeightBoundsAndDateOrderAreKeptWithTheCodesMessages() {
        login("13900000409");
        UserInfoActivity a = userInfo();
        // Each refused entry gives its area, input and toast: height just below 50 and just above
        // 250, an empty height, and weight just below 20 and above 250.
        Object[][] refused = {{R.id.height_area, "49.9", "超出身高范围"}, {R.id.height_area, "250.1", "超出身高范围"},
                {R.id.height_area, "", "超出身高范围"}, {R.id.weight_area, "19.9", "超出体重范围"}, {R.id.weight_area, "250.5", "超出体重范围"}};
        for (Object[] r : refused) {
            click(a.findViewById((int) r[0]));
            input((String) r[1]);
            assertEquals(r[2], ShadowToast.getTextOfLatestToast());
        }
        // The bounds themselves, 50 and 250, are accepted.
        field(a, R.id.height_area, () -> input("50"), "height", "\"50\"", true);
        field(a, R.id.weight_area, () -> input("250"), "weight", "\"250\"", true);

        UserProfile u = AppConfigUtil.getUSERPROFILE();
        // Set on the profile directly, so nothing is sent for it.
        u.setFirstDiagnosedDate("2010-01-02");
        click(a.findViewById(R.id.birthday_area));
        // A birthday equal to the diagnosis date is refused, so the birthday must be strictly
        // earlier.
        date(2010, 0, 2);
        assertEquals("生日必须在确诊日期之前", ShadowToast.getTextOfLatestToast());
        u.setFirstDiagnosedDate(null);
        u.setBirthday("1980-05-05");
        click(a.findViewById(R.id.diabete_start_time_area));
        // A diagnosis date before the birthday is refused.
        date(1979, 0, 1);
        assertEquals("确诊日期必须在生日之后", ShadowToast.getTextOfLatestToast());
        // Tomorrow is refused as a diagnosis date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        click(a.findViewById(R.id.diabete_start_time_area));
        date(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        assertEquals("确诊日期不能在未来的日子", ShadowToast.getTextOfLatestToast());
        // None of the refused dates reached the backend.
        assertFalse(server.user(phone).has("birthday") || server.user(phone).has("firstDiagnosedDate"));
    }

    // ---- helpers ----

    private UserProfile login(String phone) {
        this.phone = phone;
        return TestSupport.loginNewUser(phone);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Each call consumes one queued started activity; if none is queued, it fails with a null
     * error.
     */
    private static Intent started(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Idling after setup lets the tab fragments be added before tests look them up.
     */
    private static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Checking the radio button fires the group's change listener, which switches the tab.
     */
    private static void showTab(HomeActivity a, int id) {
        ((RadioGroup) a.findViewById(R.id.home_tabs)).check(id);
        idle();
    }

    private static View tab(HomeActivity a, int i) {
        // Fragments are tagged tab0, tab1 and tab2 for the home, data and Me tabs.
        return a.getSupportFragmentManager().findFragmentByTag("tab" + i).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int resId(View root, int id) {
        // The id of the resource the drawable was created from, compared with mipmap constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AverageGlucose reading(String uid, long ago, double value) {
        AverageGlucose g = new AverageGlucose();
        // Random duid; the collect time is now minus ago, in milliseconds.
        g.setDuid(UUID.randomUUID().toString());
        g.setUser_id(uid);
        g.setCollectTime(System.currentTimeMillis() - ago);
        g.setGlucoseValue(value);
        g.saveToDb();
        return g;
    }

    private static void record(String uid, String duid, long time, int... types) {
        List<Medicine> items = new ArrayList<>();
        // Each type becomes a Medicine parsed from JSON with only medicant_type set.
        for (int t : types) items.add(AppConfigUtil.getGson().fromJson("{\"medicant_type\":" + t + "}", Medicine.class));
        new MediRecord(uid, duid, new Date(time), null, items).saveToDb();
    }

    /** With the dictionaries it reads (the login pulls them). */
    private static UserInfoActivity userInfo() {
        String[][] dict = {{"sex", "男", "女"}, {"diabetes_type", "1型糖尿病", "2型糖尿病"},
                {"sport_level", "轻度", "中度", "重度"}, {"complications", "视网膜病变", "肾病", "周围神经病变"}};
        // Codes start at 1 and follow rank, so dialog position p maps to code p+1.
        for (String[] d : dict) for (int i = 1; i < d.length; i++) new DictItem(d[0], "" + i, d[i], i).saveToDb();
        return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    /** Answers an area's dialog; waits until the server and the profile hold the field, and the profile's reload if any. */
    private void field(Activity a, int area, Runnable answer, String name, String json, boolean reloads) {
        // The profile object is kept to tell whether a reload has replaced it.
        UserProfile before = AppConfigUtil.getUSERPROFILE();
        click(a.findViewById(area));
        answer.run();
        // When a field is absent, String.valueOf of the null JsonElement gives "null", which never
        // equals json, so the wait goes on.
        TestSupport.waitFor(name, () -> json.equals(String.valueOf(server.user(phone).get(name)))
                && json.equals(String.valueOf(AppConfigUtil.getGson().toJsonTree(AppConfigUtil.getUSERPROFILE()).getAsJsonObject().get(name)))
                && (!reloads || AppConfigUtil.getUSERPROFILE() != before));
    }

    private static void input(String text) {
        findEdit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        ok();
    }

    /**
     * Depth first: children are searched before the view itself, and it returns the first EditText
     * found or null.
     */
    private static EditText findEdit(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    private static void ok() {
        // android.R.id.button1 is the positive button of platform dialogs.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    private static void choose(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    /**
     * Sets the date on the newest DatePickerDialog and confirms it with the positive button.
     */
    private static void date(int year, int month, int day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(year, month, day);
        ok();
    }

    private static File png(String path) {
        // Absolute paths are used as given, and others are placed under the files directory. It
        // writes an 8x8 PNG, and an I/O error fails the test.
        File f = path.startsWith("/") ? new File(path) : new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** The intent with which WeChat hands its reply to the app's entry activity. */
    private static Intent weChatReply(SendAuth.Resp resp) {
        // The reply's fields go into a bundle that becomes the intent's extras.
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        // The extras mirror how the reply arrives: a token key, the message content, the SDK
        // version, the app package and a checksum over those three.
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg));
    }
}
