package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.Utils.Constants;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Examine;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.entities.device.AverageGlucose;
import jaltatec.com.zktcgms.entities.device.MoniteringRecord;
import jaltatec.com.zktcgms.entities.httpEntities.RequireUserInfoHttpExchangeUpEntity;
import jaltatec.com.zktcgms.service.ZionHttpClient;
import jaltatec.com.zktcgms.ui.activities.AboutUsActivity;
import jaltatec.com.zktcgms.ui.activities.ExamineActivity;
import jaltatec.com.zktcgms.ui.activities.ExamineListActivity;
import jaltatec.com.zktcgms.ui.activities.GetLibreDataActivity;
import jaltatec.com.zktcgms.ui.activities.HomeActivity;
import jaltatec.com.zktcgms.ui.activities.LoginActivity;
import jaltatec.com.zktcgms.ui.activities.MealActivity;
import jaltatec.com.zktcgms.ui.activities.MedicineActivity;
import jaltatec.com.zktcgms.ui.activities.MedicinePlanActivity;
import jaltatec.com.zktcgms.ui.activities.MyEquipmentActivity;
import jaltatec.com.zktcgms.ui.activities.OgmListActivity;
import jaltatec.com.zktcgms.ui.activities.SportActivity;
import jaltatec.com.zktcgms.ui.activities.UserInfoActivity;
import jaltatec.com.zktcgms.ui.activities.ZionDeviceScanActivity;
import jaltatec.com.zktcgms.ui.activities.deviceDetail.DeviceDetailActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;
import jaltatec.com.zktcgms.wxapi.WXEntryActivity;
import stubs.backend.BackendServer;

/** Jobs 4-7 and 18: the home, data and me tabs, personal information, about. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final long MIN = 60000L;
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void homeTabShowsLatestReadingTrendAndLastDayChart() {
        String uid = TestSupport.loginNewUser("13900000401").getUser_id();
        HomeActivity a = home().get();
        View v = tab(a, 0);
        assertEquals("暂无数据", text(v, R.id.latest_glucose));
        reading(uid, 30 * 60 * MIN, 12.0);
        reading(uid, 20 * MIN, 6.0);
        AverageGlucose last = reading(uid, 5 * MIN, 7.2);
        showTab(a, R.id.tab_me);
        showTab(a, R.id.tab_home);

        assertEquals("7.2", text(v, R.id.latest_glucose));
        assertEquals("mmol/L", text(v, R.id.latest_glucose_meter));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(last.getCollectTime()), text(v, R.id.latest_glucose_time));
        ImageView trend = v.findViewById(R.id.glucose_trend);
        assertEquals(View.VISIBLE, trend.getVisibility());
        assertEquals(R.mipmap.trend_up, shadowOf(trend.getDrawable()).getCreatedFromResId());
        WebView web = v.findViewById(R.id.device_content_view);
        assertEquals("file:///android_asset/chart.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/chart.html");
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:setData("));
        JsonArray points = JsonParser.parseString(js.substring(19, js.length() - 1)).getAsJsonArray();
        assertEquals(2, points.size());
        assertEquals(6.0, points.get(0).getAsJsonObject().get("y").getAsDouble(), 1e-9);
        assertEquals(last.getCollectTime().getTime(), points.get(1).getAsJsonObject().get("x").getAsLong());
    }

    @Test
    public void dataTabListsRecordsOpensEachAndAddsNewOnes() {
        String uid = TestSupport.loginNewUser("13900000402").getUser_id();
        long now = System.currentTimeMillis();
        reading(uid, 5 * MIN, 5.5);
        new Sport(uid, "sp-402", 1, new Date(now - 60 * MIN), 30).saveToDb();
        new Meal(uid, "me-402", 1, new Date(now - 120 * MIN), new ArrayList<>()).saveToDb();
        record(uid, "md-402", now - 180 * MIN, 1);
        record(uid, "in-402", now - 240 * MIN, 2);
        new Examine(uid, "ex-402", new Date(now - 300 * MIN), new ArrayList<>(), new ArrayList<>()).saveToDb();
        HomeActivity a = home().get();
        showTab(a, R.id.tab_data);
        View v = tab(a, 1);
        assertEquals("数据", text(v, R.id.data_title));
        ListView list = v.findViewById(R.id.data_list);
        assertEquals(6, list.getAdapter().getCount());

        ShadowActivity sa = shadowOf(a);
        list.performItemClick(null, 0, 0);
        assertNull("a reading opens nothing", sa.getNextStartedActivity());
        Object[][] opens = {{SportActivity.class, "sp-402"}, {MealActivity.class, "me-402"},
                {MedicineActivity.class, "md-402"}, {MedicineActivity.class, "in-402"}, {ExamineActivity.class, "ex-402"}};
        for (int i = 0; i < opens.length; i++) {
            list.performItemClick(null, i + 1, i + 1);
            Intent intent = sa.getNextStartedActivity();
            assertEquals(((Class<?>) opens[i][0]).getName(), intent.getComponent().getClassName());
            assertTrue(intent.getStringExtra("PASSING_DATA").contains((String) opens[i][1]));
        }

        Object[][] adds = {{R.id.data_add_sport, SportActivity.class, 0}, {R.id.data_add_meal, MealActivity.class, 0},
                {R.id.data_add_medicine, MedicineActivity.class, 1}, {R.id.data_add_insulin, MedicineActivity.class, 2},
                {R.id.data_add_examine, ExamineActivity.class, 0}};
        for (Object[] add : adds) {
            click(v.findViewById((int) add[0]));
            Intent intent = sa.getNextStartedActivity();
            assertEquals(((Class<?>) add[1]).getName(), intent.getComponent().getClassName());
            assertNull(intent.getStringExtra("PASSING_DATA"));
            assertEquals(add[2], intent.getIntExtra(MedicineActivity.TYPE, 0));
        }

        Sport added = new Sport(uid, "sp-402b", 2, new Date(), 20);   // as SportActivity saves one
        added.saveToDb();
        AppConfigUtil.insertIntoEntityList(AppConfigUtil.getUSERPROFILE().getSports(), added);
        showTab(a, R.id.tab_home);
        showTab(a, R.id.tab_data);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(added, list.getAdapter().getItem(0));
    }

    @Test
    public void dataListIsNewestFirstAndMedicineRecordsOpenWithTheTypeOfTheirItems() {
        String uid = TestSupport.loginNewUser("13900000407").getUser_id();
        long now = System.currentTimeMillis();
        new Examine(uid, "ex-407", new Date(now - MIN), new ArrayList<>(), new ArrayList<>()).saveToDb();
        reading(uid, 2 * MIN, 6.1);
        record(uid, "other-407", now - 3 * MIN, 3, 3);
        new Sport(uid, "sp-407", 1, new Date(now - 4 * MIN), 30).saveToDb();
        record(uid, "mix-407", now - 5 * MIN, 1, 2);
        record(uid, "none-407", now - 6 * MIN);
        new Meal(uid, "me-407", 1, new Date(now - 7 * MIN), new ArrayList<>()).saveToDb();
        HomeActivity a = home().get();
        showTab(a, R.id.tab_data);
        ListView list = tab(a, 1).findViewById(R.id.data_list);
        String[] kinds = {"检查", "血糖", "用药", "运动", "用药", "用药", "饮食"};
        assertEquals(kinds.length, list.getAdapter().getCount());
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], text(list.getAdapter().getView(i, null, list), R.id.item_kind));
        int[][] types = {{2, MedicineActivity.TYPE_RECORD_OTHER}, {4, MedicineActivity.TYPE_RECORD_MIX}, {5, MedicineActivity.TYPE_RECORD_MIX}};
        for (int[] t : types) {
            list.performItemClick(null, t[0], t[0]);
            assertEquals(t[1], shadowOf(a).getNextStartedActivity().getIntExtra(MedicineActivity.TYPE, 0));
        }
    }

    @Test
    public void meTabShowsProfileAndEachEntryOpensItsScreen() {
        UserProfile u = TestSupport.loginNewUser("13900000403");
        u.setMembername("张三");
        u.setMobileNumber("13900000403");
        u.setPhoto(png("me-403.png").getAbsolutePath());
        ActivityController<HomeActivity> c = home();
        HomeActivity a = c.get();
        showTab(a, R.id.tab_me);
        View v = tab(a, 2);
        assertEquals("张三", text(v, R.id.name));
        assertEquals("账号：13900000403", text(v, R.id.username));
        ImageView icon = v.findViewById(R.id.icon);
        TestSupport.waitFor("photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));   // Picasso's fit() waits for a drawn frame
            return icon.getDrawable() != null && icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });

        Object[][] entries = {{R.id.icon_area, UserInfoActivity.class}, {R.id.get_libre_area, GetLibreDataActivity.class},
                {R.id.ogm_area, OgmListActivity.class}, {R.id.diabete_goal_area, GlucoseCriteriaActivity.class},
                {R.id.medicine_plan_area, MedicinePlanActivity.class}, {R.id.examine_area, ExamineListActivity.class},
                {R.id.other_equipment_area, MyEquipmentActivity.class}, {R.id.about_us_area, AboutUsActivity.class},
                {R.id.device_brief_area, ZionDeviceScanActivity.class}};
        for (Object[] e : entries) {
            click(v.findViewById((int) e[0]));
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            if (e[1] == GetLibreDataActivity.class) assertTrue(intent.getBooleanExtra(GetLibreDataActivity.IS_COME_FROM_HOME, false));
        }

        new MoniteringRecord("mr-403", u.getUser_id(), "E403", "CGM-403", "S1", "B1", 1, new Date(), new Date(), null).saveToDb();
        c.pause().stop().restart().start().resume();   // back from the scan screen
        idle();
        assertTrue(text(v, R.id.device_brief).startsWith("CGM-403\n监测自"));
        click(v.findViewById(R.id.device_brief_area));
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(DeviceDetailActivity.MORNITERING_RECORD).contains("mr-403"));
    }

    @Test
    public void logOutTellsTheServerReturnsToLoginAndTheNextStartIsLoggedOut() throws Exception {
        UserProfile u = TestSupport.loginNewUser("13900000404");
        HomeActivity a = home().get();
        showTab(a, R.id.tab_me);
        click(tab(a, 2).findViewById(R.id.logout));
        assertFalse(AppConfigUtil.getIsLogedIn());
        TestSupport.waitFor("login screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse("the token is no longer valid", new ZionHttpClient().getLoginService().getUserInfo(new RequireUserInfoHttpExchangeUpEntity(
                "u", ZionHttpClient.GET_USER_INFO, "1", u.getToken(), u.getUser_id())).execute().body().getSuccess());

        AppConfigUtil.init(RuntimeEnvironment.getApplication());   // the next start of the app
        assertNull(AppConfigUtil.getUSERPROFILE());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        TestSupport.loginNewUser("13900000408");
        HomeActivity a = home().get();
        showTab(a, R.id.tab_me);
        click(tab(a, 2).findViewById(R.id.about_us_area));
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertFalse(text(about.getWindow().getDecorView(), R.id.about_name).isEmpty());
        assertEquals("版本 " + AppConfigUtil.getVersion(), text(about.getWindow().getDecorView(), R.id.about_version));
        click(about.findViewById(R.id.about_back));
        assertTrue(about.isFinishing());
    }

    @Test
    public void personalFieldsReachTheServerTheProfileAndTheScreen() throws Exception {
        String phone = "13900000405";
        TestSupport.loginNewUser(phone);
        dictionary();
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        field(a, phone, R.id.name_area, () -> input("李四"), "membername", "\"李四\"", false);
        field(a, phone, R.id.location_area, () -> button(DialogInterface.BUTTON_POSITIVE),
                "location", "{\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"东城区\"}", false);
        field(a, phone, R.id.gender_area, () -> choose(1), "sex", "\"2\"", true);
        field(a, phone, R.id.diabete_type_area, () -> choose(1), "diabetesType", "\"2\"", true);
        field(a, phone, R.id.sport_level_area, () -> choose(2), "sport_level", "\"3\"", true);
        field(a, phone, R.id.birthday_area, () -> date(1980, 4, 5), "birthday", "\"1980-05-05\"", true);
        field(a, phone, R.id.diabete_start_time_area, () -> date(2010, 0, 2), "firstDiagnosedDate", "\"2010-01-02\"", false);
        field(a, phone, R.id.height_area, () -> input("172.5"), "height", "\"172.5\"", true);
        field(a, phone, R.id.weight_area, () -> input("65"), "weight", "\"65\"", true);
        field(a, phone, R.id.complication_area, () -> {
            choose(0);
            choose(2);
            button(DialogInterface.BUTTON_POSITIVE);
        }, "complications", "[1,3]", false);
        field(a, phone, R.id.hab1cin3month_area, () -> input("6.5"), "hbA1c", "6.5", false);

        String[] shown = {"李四", "北京市 北京市 东城区", "女", "2型糖尿病", "重度", "1980-05-05", "2010-01-02", "172.5", "65", "视网膜病变,周围神经病变", "6.5"};
        int[] ids = {R.id.name, R.id.location, R.id.gender, R.id.diabete_type, R.id.sport_level, R.id.birthday,
                R.id.diabete_start_time, R.id.height, R.id.weight, R.id.complication, R.id.hab1cin3month};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(a.getWindow().getDecorView(), ids[i]));
        UserProfile stored = AppConfigUtil.getDatabaseHelper(a).getUserProfileStringDao().queryForId(AppConfigUtil.getUSERPROFILE().getUser_id());
        assertEquals("李四", stored.getMembername());
        assertEquals("东城区", stored.getLocation().getDistrict());
        assertEquals("2010-01-02", stored.getFirstDiagnosedDate());
        assertEquals("[1, 3]", stored.getComplication().toString());
        assertEquals(6.5f, stored.getHbA1c(), 1e-6);
    }

    @Test
    public void weChatBindingFillsTheProfileThenAPhotoIsPickedAndCropped() throws Exception {
        String phone = "13900000406";
        TestSupport.loginNewUser(phone);
        dictionary();
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        click(a.findViewById(R.id.binding_weixin_area));   // the request goes to WeChat, which answers the app's entry activity
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "code-406";
        Robolectric.buildActivity(WXEntryActivity.class, weChatReply(resp)).setup();
        TestSupport.waitFor("binding", () -> server.user(phone).has("openId") && server.user(phone).has("membername")
                && AppConfigUtil.getUSERPROFILE().getMembername() != null && AppConfigUtil.getUSERPROFILE().getPhoto() != null);
        String nickname = server.user(phone).get("membername").getAsString();
        assertTrue(nickname.startsWith("微信用户"));
        assertEquals("1", server.user(phone).get("sex").getAsString());
        assertEquals("广东", server.user(phone).getAsJsonObject("location").get("province").getAsString());
        UserProfile p = AppConfigUtil.getUSERPROFILE();
        assertTrue(p.isWXBinded());
        assertNotNull("the avatar is a local image", BitmapFactory.decodeFile(p.getPhoto()));
        assertEquals(nickname, text(a.getWindow().getDecorView(), R.id.name));
        assertEquals(nickname, text(a.getWindow().getDecorView(), R.id.binding_weixin));
        assertFalse(a.findViewById(R.id.binding_weixin_area).isEnabled());

        click(a.findViewById(R.id.icon));
        choose(1);   // 从相册中选择
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("gallery.png"))));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        File out = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        write(out);   // what the crop app does
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals(out.getAbsolutePath(), AppConfigUtil.getUSERPROFILE().getPhoto());
        assertEquals(out.getAbsolutePath(), AppConfigUtil.getDatabaseHelper(a).getUserProfileStringDao()
                .queryForId(p.getUser_id()).getPhoto());
    }

    @Test
    public void heightAndWeightOutsideTheirBoundsAreRefusedWithTheCodesMessages() {
        String phone = "13900000409";
        TestSupport.loginNewUser(phone);
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        String[][] refused = {{"49.9", "超出身高范围"}, {"250.1", "超出身高范围"}, {"", "超出身高范围"}};
        for (String[] r : refused) {
            click(a.findViewById(R.id.height_area));
            input(r[0]);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
        }
        for (String w : new String[]{"19.9", "250.5"}) {
            click(a.findViewById(R.id.weight_area));
            input(w);
            assertEquals("超出体重范围", ShadowToast.getTextOfLatestToast());
        }
        field(a, phone, R.id.height_area, () -> input("50"), "height", "\"50\"", true);
        field(a, phone, R.id.weight_area, () -> input("250"), "weight", "\"250\"", true);
        assertEquals("50", text(a.getWindow().getDecorView(), R.id.height));
        assertEquals("250", text(a.getWindow().getDecorView(), R.id.weight));
    }

    @Test
    public void birthdayMustComeBeforeTheDiagnosisDateWhichIsNotInTheFuture() {
        String phone = "13900000410";
        UserProfile u = TestSupport.loginNewUser(phone);
        u.setFirstDiagnosedDate("2010-01-02");
        UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        click(a.findViewById(R.id.birthday_area));
        date(2010, 0, 2);
        assertEquals("生日必须在确诊日期之前", ShadowToast.getTextOfLatestToast());
        u.setFirstDiagnosedDate(null);
        u.setBirthday("1980-05-05");
        click(a.findViewById(R.id.diabete_start_time_area));
        date(1979, 0, 1);
        assertEquals("确诊日期必须在生日之后", ShadowToast.getTextOfLatestToast());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        click(a.findViewById(R.id.diabete_start_time_area));
        date(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        assertEquals("确诊日期不能在未来的日子", ShadowToast.getTextOfLatestToast());
        idle();
        assertFalse(server.user(phone).has("birthday") || server.user(phone).has("firstDiagnosedDate"));
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    private static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return c;
    }

    private static void showTab(HomeActivity a, int id) {
        ((RadioGroup) a.findViewById(R.id.home_tabs)).check(id);
        idle();
    }

    private static View tab(HomeActivity a, int i) {
        return a.getSupportFragmentManager().findFragmentByTag("tab" + i).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AverageGlucose reading(String uid, long ago, double value) {
        AverageGlucose g = new AverageGlucose();
        g.setDuid(UUID.randomUUID().toString());
        g.setUser_id(uid);
        g.setCollectTime(System.currentTimeMillis() - ago);
        g.setGlucoseValue(value);
        g.saveToDb();
        return g;
    }

    /** A medicine record whose items have these medicant types. */
    private static void record(String uid, String duid, long time, int... types) {
        List<Medicine> items = new ArrayList<>();
        for (int t : types) {
            items.add(AppConfigUtil.getGson().fromJson("{\"medicant_name\":\"药" + t + "\",\"medicant_type\":" + t + "}", Medicine.class));
        }
        new MediRecord(uid, duid, new Date(time), null, items).saveToDb();
    }

    /** The dictionaries UserInfoActivity reads (the login pulls them from the server). */
    private static void dictionary() {
        String[][] dict = {{"sex", "男", "女"}, {"diabetes_type", "1型糖尿病", "2型糖尿病", "妊娠糖尿病"},
                {"sport_level", "轻度", "中度", "重度"}, {"complications", "视网膜病变", "肾病", "周围神经病变"}};
        for (String[] d : dict) for (int i = 1; i < d.length; i++) new DictItem(d[0], String.valueOf(i), d[i], i).saveToDb();
    }

    /**
     * Clicks an area of the personal information screen and answers its dialog, then waits until
     * the server and the app's profile hold the field (as JSON) and, where the screen reloads the
     * profile afterwards, until that reload has come.
     */
    private void field(Activity a, String phone, int area, Runnable answer, String name, String json, boolean reloads) {
        UserProfile before = AppConfigUtil.getUSERPROFILE();
        click(a.findViewById(area));
        answer.run();
        idle();
        TestSupport.waitFor(name, () -> json.equals(String.valueOf(server.user(phone).get(name)))
                && json.equals(String.valueOf(AppConfigUtil.getGson().toJsonTree(AppConfigUtil.getUSERPROFILE()).getAsJsonObject().get(name)))
                && (!reloads || AppConfigUtil.getUSERPROFILE() != before));
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void input(String text) {
        findEdit(dialog().getWindow().getDecorView()).setText(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void button(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    private static void choose(int position) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, position, position);
        idle();
    }

    private static void date(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) dialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File png(String name) {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        write(f);
        return f;
    }

    private static void write(File f) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The intent with which WeChat hands its reply to the app's entry activity. */
    private static Intent weChatReply(SendAuth.Resp resp) {
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp?appid=" + Constants.WX_APP_ID;
        int sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"));
    }
}
