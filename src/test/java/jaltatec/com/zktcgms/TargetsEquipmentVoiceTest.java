package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import jaltatec.com.zktcgms.Utils.VoiceInputUtil;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.MediRecord;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.interfaces.IEntity;
import jaltatec.com.zktcgms.ui.activities.MyEquipmentActivity;
import jaltatec.com.zktcgms.ui.activities.glucoseCriteria.GlucoseCriteriaActivity;
import stubs.backend.BackendServer;

/** Jobs 16 (glucose targets), 17 (other equipment) and 19 (voice records). */
@RunWith(RobolectricTestRunner.class)
public class TargetsEquipmentVoiceTest {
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
        String[] values = {"4.4", "7.0", "4.4", "10.0"};
        for (int i = 0; i < GOALS.length; i++) ((EditText) screen.findViewById(GOALS[i])).setText(values[i]);
        ((EditText) screen.findViewById(R.id.fasting_low)).setText("7.5");
        screen.findViewById(R.id.title_right).performClick();
        assertEquals("下限应小于上限", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.fasting_low)).setText("3.9");
        screen.findViewById(R.id.title_right).performClick();
        TestSupport.waitFor("targets saved", screen::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3.9, server.records("goal", uid).get(0).get("fasting_low").getAsDouble(), 0);

        GlucoseCriteriaActivity again = Robolectric.buildActivity(GlucoseCriteriaActivity.class).setup().get();
        TestSupport.waitFor("targets shown", () -> text(again.findViewById(R.id.after_meal_high)).length() > 0);
        String[] shown = new String[GOALS.length];
        for (int i = 0; i < GOALS.length; i++) shown[i] = text(again.findViewById(GOALS[i]));
        assertEquals("[3.9, 7.0, 4.4, 10.0]", java.util.Arrays.toString(shown));
    }

    @Test
    public void deviceBoundAndUnbound() {
        String uid = TestSupport.loginNewUser("13700001701").getUser_id();
        MyEquipmentActivity screen = Robolectric.buildActivity(MyEquipmentActivity.class).setup().get();
        TextView hint = screen.findViewById(R.id.list_hint);
        TestSupport.waitFor("devices", () -> "暂无设备，点击右上角绑定".equals(text(hint)));
        screen.findViewById(R.id.title_right).performClick();
        idle();
        AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, kinds.getListView().getAdapter().getCount());
        shadowOf(kinds.getListView()).performItemClick(0);
        idle();
        AlertDialog serial = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(serial.getWindow().getDecorView()).setText("SN-0001");
        serial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.list);
        TestSupport.waitFor("device listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        JsonObject bound = server.records("equipment", uid).get(0);
        assertEquals("glucometer", bound.get("device_type").getAsString());
        assertEquals("SN-0001", bound.get("device_sn").getAsString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("device unbound", () -> list.getAdapter().getCount() == 0);
        assertTrue(server.records("equipment", uid).isEmpty());
    }

    @Test
    public void voiceResultBecomesRecords() {
        String uid = TestSupport.loginNewUser("13700001901").getUser_id();
        new DictItem("meal_type", "2", "午餐", 2).saveToDb();
        List<IEntity> events = VoiceInputUtil.handleUnderstandResult("{\"rc\":0,\"text\":\"...\",\"semantic\":{\"slots\":{"
                + "\"sport\":{\"heavy\":\"跑步\",\"length\":{\"minute\":\"40\"}},"
                + "\"yinshi\":{\"type\":\"午餐\",\"name\":\"米饭\",\"value\":\"二\",\"meter\":\"两\"},"
                + "\"fuyao\":{\"md0\":{\"name\":\"二甲双胍\",\"amount\":\"两\",\"meter\":\"片\"},\"md1\":{\"name\":\"阿卡波糖\",\"amount\":\"1\",\"meter\":\"片\"}},"
                + "\"insulin\":{\"ind0\":{\"name\":\"门冬胰岛素\",\"amount\":\"十二\",\"meter\":\"单位\"}},"
                + "\"xuetang\":{\"value\":\"6.5\"},\"heightweight\":{\"weight\":{\"kg\":\"60\"}}}}}", null);
        assertEquals(4, events.size());
        MediRecord medicine = (MediRecord) events.get(0);
        assertEquals(uid, new Gson().toJsonTree(medicine).getAsJsonObject().get("user_id").getAsString());
        Medicine first = medicine.getItems().get(0);
        assertEquals("二甲双胍", first.getMedicant_name());
        assertEquals(1, (int) first.getMedicant_type());
        assertEquals(2.0, first.getTaking_amount(), 0);
        assertEquals("片", first.getTaking_unit());
        assertTrue(first.getIs_taken());
        assertEquals(2, medicine.getItems().size());
        Medicine insulin = ((MediRecord) events.get(1)).getItems().get(0);
        assertEquals(2, (int) insulin.getMedicant_type());
        assertEquals(12.0, insulin.getTaking_amount(), 0);
        Meal meal = (Meal) events.get(2);
        assertEquals(uid, meal.getUser_id());
        assertEquals(2, (int) meal.getMeal_type());
        assertEquals("米饭", meal.getMeal_items().get(0).getFood_name());
        assertEquals(100.0, meal.getMeal_items().get(0).getFood_weight(), 0);
        Sport sport = (Sport) events.get(3);
        assertEquals(uid, sport.getUser_id());
        assertEquals(3, (int) sport.getSport_intensity());
        assertEquals(40, (int) sport.getLong_time());

        assertNull(VoiceInputUtil.handleUnderstandResult("{\"rc\":4,\"text\":\"今天天气\"}", null));
    }

    @Test
    public void chineseNumeralsAndMetersInMealSets() {
        TestSupport.loginNewUser("13700001902");
        Meal meal = (Meal) VoiceInputUtil.handleUnderstandResult("{\"semantic\":{\"slots\":{\"meal\":{"
                + "\"fs0\":{\"name\":\"牛奶\",\"value\":\"一百零五\",\"meter\":\"克\"},"
                + "\"fs1\":{\"name\":\"鸡蛋\",\"value\":\"十五\",\"meter\":\"克\"},"
                + "\"fs2\":{\"name\":\"面条\",\"value\":\"二十三\"},"
                + "\"fs3\":{\"name\":\"苹果\",\"value\":\"一千二百\",\"meter\":\"克\"},"
                + "\"fs4\":{\"name\":\"馒头\",\"value\":\"1.5\",\"meter\":\"斤\"}}}}}", null).get(0);
        StringBuilder grams = new StringBuilder();
        for (int i = 0; i < 5; i++) grams.append(meal.getMeal_items().get(i).getFood_weight()).append(' ');
        assertEquals("105.0 15.0 23.0 1200.0 750.0 ", grams.toString());
    }

    @Test
    public void halfHours() {
        TestSupport.loginNewUser("13700001903");
        Sport sport = sport("{\"neutral\":\"散步\",\"length\":{\"hour\":\"两\",\"halfhour\":\"半\"},"
                + "\"time\":{\"hour\":\"8\",\"halfhour\":\"半\"}}");
        assertEquals(150, (int) sport.getLong_time());
        assertEquals("08:30", String.format("%tR", sport.getStart_time()));
        sport = sport("{\"light\":\"太极\",\"length\":{\"halfhour\":\"半\"},\"time\":{\"hour\":\"8\",\"halfhour\":\"半\",\"minute\":\"10\"}}");
        assertEquals(30, (int) sport.getLong_time());
        assertEquals("08:10", String.format("%tR", sport.getStart_time()));
    }

    @Test
    public void afternoonHours() {
        TestSupport.loginNewUser("13700001904");
        assertEquals("15:00", String.format("%tR", sport("{\"time\":{\"hour\":\"三\",\"pm\":\"下午\"}}").getStart_time()));
        assertEquals("03:00", String.format("%tR", sport("{\"time\":{\"hour\":\"三\",\"am\":\"上午\"}}").getStart_time()));
        assertEquals("12:00", String.format("%tR", sport("{\"time\":{\"hour\":\"十二\",\"pm\":\"下午\"}}").getStart_time()));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Sport sport = sport("{\"time\":{\"yesterday\":\"昨天\",\"hour\":\"九\",\"pm\":\"下午\"}}");
        assertEquals(String.format("%tF 21:00", yesterday), String.format("%tF %<tR", sport.getStart_time()));
    }

    // Height and weight slots make no record, so these helpers are reached directly.
    @Test
    public void halfKilograms() throws Exception {
        assertEquals(60f, (float) helper("getWeightFromTWeight", "TWeight", "{\"halfkg\":\"一百二十\"}"), 0);
        assertEquals(60.5f, (float) helper("getWeightFromTWeight", "TWeight", "{\"kg\":\"60\",\"halfkg\":\"一\"}"), 0);
    }

    @Test
    public void metresToCentimetres() throws Exception {
        assertEquals(175, (int) helper("getHeightFromTHeight", "THeight", "{\"m\":\"一\",\"dm\":\"7\",\"cm\":\"5\"}"));
        assertEquals(160, (int) helper("getHeightFromTHeight", "THeight", "{\"m\":\"1\",\"cm\":\"60\"}"));
    }

    private static Sport sport(String slot) {
        return (Sport) VoiceInputUtil.handleUnderstandResult("{\"semantic\":{\"slots\":{\"sport\":" + slot + "}}}", null).get(0);
    }

    private static Object helper(String method, String slotClass, String json) throws Exception {
        Class<?> type = Class.forName("jaltatec.com.zktcgms.Utils." + slotClass);
        Method m = VoiceInputUtil.class.getDeclaredMethod(method, type);
        m.setAccessible(true);
        return m.invoke(null, new Gson().fromJson(json, type));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }
}
