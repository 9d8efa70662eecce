package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import jaltatec.com.zktcgms.Utils.VoiceInputUtil;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.ui.activities.MyEquipmentActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;
import stubs.backend.BackendServer;

/** Glucose targets, other equipment and voice records. */
@RunWith(RobolectricTestRunner.class)
public class TargetsEquipmentVoiceTest {
    /**
     * Target fields in the same order as the values typed and checked in targetsShownAndChanged,
     * so index 0 is fasting low.
     */
    private static final int[] GOALS = {R.id.fasting_low, R.id.fasting_high, R.id.after_meal_low, R.id.after_meal_high};
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void targetsShownAndChanged() {
        String uid = TestSupport.loginNewUser("13700001601").getUser_id();
        GlucoseCriteriaActivity screen = Robolectric.buildActivity(GlucoseCriteriaActivity.class).setup().get();
        String[] values = {"3.9", "7.0", "4.4", "10.0"};
        for (int i = 0; i < GOALS.length; i++) ((EditText) screen.findViewById(GOALS[i])).setText(values[i]);
        // The title bar's right button saves, and the test takes the screen finishing as the sign
        // that the save call has answered.
        screen.findViewById(R.id.title_right).performClick();
        TestSupport.waitFor("targets saved", screen::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3.9, server.records("goal", uid).get(0).get("fasting_low").getAsDouble(), 0);

        GlucoseCriteriaActivity again = Robolectric.buildActivity(GlucoseCriteriaActivity.class).setup().get();
        // A fresh screen loads the targets over the network, so this waits on the last field
        // before reading the other three.
        TestSupport.waitFor("targets shown", () -> text(again.findViewById(R.id.after_meal_high)).equals("10.0"));
        assertEquals("3.9 7.0 4.4", text(again.findViewById(GOALS[0])) + " " + text(again.findViewById(GOALS[1]))
                + " " + text(again.findViewById(GOALS[2])));
    }

    @Test
    public void deviceBoundAndUnbound() {
        String uid = TestSupport.loginNewUser("13700001701").getUser_id();
        MyEquipmentActivity screen = Robolectric.buildActivity(MyEquipmentActivity.class).setup().get();
        // The empty-list hint shows once the device list call has answered with no devices.
        TestSupport.waitFor("devices", () -> text(screen.findViewById(R.id.list_hint)).equals("暂无设备，点击右上角绑定"));
        TestSupport.waitFor("kinds", () -> {   // the kinds arrive in their own call
            // A click before the kinds have arrived shows no dialog, so the click is repeated on
            // each poll until one appears.
            if (ShadowDialog.getLatestDialog() == null) screen.findViewById(R.id.title_right).performClick();
            return ShadowDialog.getLatestDialog() != null;
        });
        // Picks the first kind in the list dialog; idling afterwards lets the serial-number dialog
        // show.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        // The serial dialog's custom view holds the input field as its first child.
        AlertDialog serial = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) serial.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("SN-0001");
        serial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor("device listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The stored record carries the first kind's type, name and maker plus the serial typed.
        assertEquals("{\"device_type\":\"glucometer\",\"device_name\":\"血糖仪\",\"manufacture\":\"三诺\",\"device_sn\":\"SN-0001\"}",
                server.records("equipment", uid).get(0).toString());

        // Calls the long-click listener directly on row 0 with no view; it opens a confirmation
        // dialog whose positive button unbinds the device.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("device unbound", () -> list.getAdapter().getCount() == 0);
        assertTrue(server.records("equipment", uid).isEmpty());
    }

    @Test
    public void voiceResultBecomesRecords() {
        String uid = TestSupport.loginNewUser("13700001901").getUser_id();
        // Adds a meal_type dictionary entry so that the spoken 午餐 resolves to meal type 2.
        new DictItem("meal_type", "2", "午餐", 2).saveToDb();
        List<IEntity> events = voice("sport:{heavy:'跑步',length:{minute:'40'}}, yinshi:{type:'午餐',name:'米饭',value:'二',meter:'两'},"
                + "fuyao:{md0:{name:'二甲双胍',amount:'两',meter:'片'}}, insulin:{ind0:{name:'门冬胰岛素',amount:'十二',meter:'单位'}},"
                + "xuetang:{value:'6.5'}, heightweight:{weight:{kg:'60'}}");
        assertEquals(4, events.size());
        String json = new Gson().toJson(events);
        // Amounts spoken as Chinese numerals come out as numbers: 两 tablets as 2.0 and 十二 units as
        // 12.0, with medicant_type 1 for the tablet and 2 for the insulin.
        assertTrue(json, json.contains("\"user_id\":\"" + uid + "\",\"taking_time\"") && json.contains("[{\"is_taken\":true,"
                + "\"medicant_name\":\"二甲双胍\",\"medicant_type\":1,\"taking_amount\":2.0,\"taking_unit\":\"片\"}]")
                && json.contains("\"medicant_name\":\"门冬胰岛素\",\"medicant_type\":2,\"taking_amount\":12.0,"));
        Meal meal = (Meal) events.get(2);
        // 二 两 of rice is stored as 100.0, which is 50 per 两, and 午餐 becomes meal type 2 through
        // the dictionary entry.
        assertEquals(uid + " 2 米饭 100.0", meal.getUser_id() + " " + meal.getMeal_type() + " "
                + meal.getMeal_items().get(0).getFood_name() + " " + meal.getMeal_items().get(0).getFood_weight());
        Sport sport = (Sport) events.get(3);
        // The heavy key gives intensity 3, and the 40 minutes are kept as they are.
        assertEquals(uid + " 3 40", sport.getUser_id() + " " + sport.getSport_intensity() + " " + sport.getLong_time());
        // A result with rc 4 yields null rather than an empty list.
        assertNull(VoiceInputUtil.handleUnderstandResult("{rc:4,text:'今天天气'}", null));
    }

    @Test
    public void chineseNumeralsAndMeters() {
        TestSupport.loginNewUser("13700001902");
        Meal meal = (Meal) voice("meal:{fs0:{value:'一百零五',meter:'克'},fs1:{value:'十五',meter:'克'},fs2:{value:'二十三'},"
                + "fs3:{value:'一千二百',meter:'克'},fs4:{value:'1.5',meter:'斤'}}").get(0);
        StringBuilder grams = new StringBuilder();
        for (int i = 0; i < 5; i++) grams.append(meal.getMeal_items().get(i).getFood_weight()).append(' ');
        // Traced: 一百零五 gives 105, 十五 gives 15, 二十三 with no meter gives 23, 一千二百 gives 1200, and
        // 1.5 斤 gives 750 (500 per 斤). Each value is followed by a space, hence the trailing one.
        assertEquals("105.0 15.0 23.0 1200.0 750.0 ", grams.toString());
    }

    @Test
    public void halfHours() {
        TestSupport.loginNewUser("13700001903");
        Sport sport = sport("neutral:'散步',length:{hour:'两',halfhour:'半'},time:{hour:'8',halfhour:'半'}");
        // Two hours and a half give 150 minutes, and hour 8 with 半 starts at 08:30; %tR prints
        // 24-hour HH:MM.
        assertEquals("150 08:30", sport.getLong_time() + String.format(" %tR", sport.getStart_time()));
    }

    @Test
    public void afternoonHours() {
        TestSupport.loginNewUser("13700001904");
        // 下午 adds twelve hours to 三 (15:00) while 上午 keeps it (03:00); 十二 with 下午 stays at noon.
        assertEquals("15:00", String.format("%tR", sport("time:{hour:'三',pm:'下午'}").getStart_time()));
        assertEquals("03:00", String.format("%tR", sport("time:{hour:'三',am:'上午'}").getStart_time()));
        assertEquals("12:00", String.format("%tR", sport("time:{hour:'十二',pm:'下午'}").getStart_time()));
    }

    // Height and weight slots make no record, so these helpers are called directly.
    @Test
    public void halfKilograms() throws Exception {
        // 120 half kilograms give 60 kg, and 60 kg plus one half give 60.5. helper returns a boxed
        // value, so the expected literal must be a Float for equals to hold.
        assertEquals(60f, helper("getWeightFromTWeight", "TWeight", "{halfkg:'一百二十'}"));
        assertEquals(60.5f, helper("getWeightFromTWeight", "TWeight", "{kg:'60',halfkg:'一'}"));
    }

    @Test
    public void metresToCentimetres() throws Exception {
        // 1 m + 7 dm + 5 cm gives 175 cm, returned boxed as an Integer.
        assertEquals(175, helper("getHeightFromTHeight", "THeight", "{m:'一',dm:'7',cm:'5'}"));
    }

    /** An understood result with these slots (lenient JSON). */
    private static List<IEntity> voice(String slots) {
        return VoiceInputUtil.handleUnderstandResult("{rc:0,semantic:{slots:{" + slots + "}}}", null);
    }

    private static Sport sport(String slot) {
        // Wraps one slot body inside the sport slot and takes the first event.
        return (Sport) voice("sport:{" + slot + "}").get(0);
    }

    private static Object helper(String method, String slotClass, String json) throws Exception {
        // The slot classes sit in the app's Utils package, and each helper is a private static
        // method taking one of them. Gson fills the slot from the lenient JSON, and invoke gets a
        // null receiver because the method is static.
        Class<?> type = Class.forName("jaltatec.com.zktcgms.Utils." + slotClass);
        Method m = VoiceInputUtil.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, new Gson().fromJson(json, type));
    }

    private static void idle() {
        // Runs what is queued on the main looper, so dialogs shown by clicks exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
