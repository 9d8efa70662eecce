package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.Meal;
import jaltatec.com.zktcgms.entities.Sport;
import jaltatec.com.zktcgms.entities.SportType;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.ui.activities.ChooseFoodActivity;
import jaltatec.com.zktcgms.ui.activities.MealActivity;
import jaltatec.com.zktcgms.ui.activities.SportActivity;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SportMealTest {
    private static final long HOUR = 3600 * 1000L;
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void sportIsAddedEditedAndDeletedThroughTheScreen() {
        UserProfile user = TestSupport.loginNewUser("13800005001");
        // No stored types: the screen fetches them, keeps them, and only then takes input.
        SportActivity a = Robolectric.buildActivity(SportActivity.class).setup().get();
        TestSupport.waitFor("sport types", () -> SportType.getAllSportType().size() == 3);
        click(a, R.id.sport_length_area);
        pick(a, "mTimePopLen", 1, 15);
        assertEquals("1小时15分钟", text(a, R.id.sport_length));
        click(a, R.id.sport_medium);
        assertEquals("412.5", text(a, R.id.sport_calary));   // 5.5 per minute × 75
        assertTrue(text(a, R.id.sport_description).startsWith("中度"));
        long start = System.currentTimeMillis() - HOUR;
        click(a, R.id.sport_time_area);
        pickTime(a, "mTimePopTime", start);
        ((EditText) a.findViewById(R.id.remark)).setText("晚饭后");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        Sport sport = user.getSports().get(0);
        assertEquals(Integer.valueOf(2), sport.getSport_intensity());
        assertEquals(start / 60000, sport.getStart_time().getTime() / 60000);
        JsonObject sent = waitSent("sport", user, sport.getDuid(), () -> Sport.getSportById(sport.getDuid()).getIsSend());
        assertEquals(75, sent.get("long_time").getAsInt());
        assertEquals("晚饭后", sent.get("remark").getAsString());

        // Edit the stored record (as the data tab passes it): heavy intensity.
        a = open(SportActivity.class, Sport.getSportById(sport.getDuid()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_delete).getVisibility());
        assertEquals("412.5", text(a, R.id.sport_calary));
        click(a, R.id.sport_heavy);
        assertEquals("600", text(a, R.id.sport_calary));   // 8 × 75
        click(a, R.id.title_save);
        TestSupport.waitFor("edit sent", () -> sentRecord("sport", user, sport.getDuid()).get("sport_intensity").getAsInt() == 3
                && Sport.getSportById(sport.getDuid()).getIsSend());

        // Delete: flagged and kept in the database, gone from the list and the stand-in.
        a = open(SportActivity.class, Sport.getSportById(sport.getDuid()));
        click(a, R.id.title_delete);
        confirm(true);
        assertTrue(a.isFinishing());
        assertTrue(Sport.getSportById(sport.getDuid()).getIsDeleted());
        assertTrue(user.getSports().isEmpty());
        TestSupport.waitFor("deletion sent", () -> sentRecord("sport", user, sport.getDuid()) == null
                && Sport.getSportById(sport.getDuid()).getIsSend());
    }

    @Test
    public void sportRulesAndDiscardPrompts() {
        UserProfile user = TestSupport.loginNewUser("13800005002");
        new SportType(1, "轻度", 3.0).saveToDb();
        new SportType(2, "中度", 5.5).saveToDb();
        new SportType(3, "重度", 8.0).saveToDb();
        SportActivity a = Robolectric.buildActivity(SportActivity.class).setup().get();
        click(a, R.id.title_cancel);   // nothing entered: closes without asking
        assertTrue(a.isFinishing());

        a = Robolectric.buildActivity(SportActivity.class).setup().get();
        click(a, R.id.title_save);
        assertEquals("请选择运动时长", ShadowToast.getTextOfLatestToast());
        click(a, R.id.sport_length_area);
        pick(a, "mTimePopLen", 0, 40);
        click(a, R.id.title_save);
        assertEquals("请选择运动强度", ShadowToast.getTextOfLatestToast());
        click(a, R.id.sport_light);
        assertEquals("120", text(a, R.id.sport_calary));
        String shown = text(a, R.id.sport_time);
        click(a, R.id.sport_time_area);
        pickTime(a, "mTimePopTime", System.currentTimeMillis() + 2 * HOUR + 5 * 60000);
        assertEquals("请不要选择未来的时间！", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, text(a, R.id.sport_time));
        a.onBackPressed();
        idle();
        assertTrue(showing("是否放弃添加该记录？"));
        confirm(false);
        assertFalse(a.isFinishing());
        long soon = System.currentTimeMillis() + 2 * HOUR - 5 * 60000;
        click(a, R.id.sport_time_area);
        pickTime(a, "mTimePopTime", soon);
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());

        // An edited record asks before dropping changes; "不，我要保存" saves them.
        Sport stored = user.getSports().get(0);
        a = open(SportActivity.class, stored);
        click(a, R.id.title_cancel);
        assertTrue(a.isFinishing());
        a = open(SportActivity.class, stored);
        click(a, R.id.sport_heavy);
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃此次修改？"));
        confirm(false);
        assertEquals(Integer.valueOf(3), Sport.getSportById(stored.getDuid()).getSport_intensity());

        Sport future = new Sport("u", "d", 1, new Date(System.currentTimeMillis() + 2 * HOUR + 60000), 30);
        assertEquals("请不要选择未来的时间！", future.checkValidity());
        future.setStart_time(null);
        assertEquals("请选择运动时间", future.checkValidity());
    }

    @Test
    public void mealIsAddedEditedAndDeletedThroughTheScreen() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13800005003");
        // No meal_type dictionary stored: the layout's own buttons give the type.
        MealActivity a = Robolectric.buildActivity(MealActivity.class).setup().get();
        click(a, R.id.meal_type_lunch);
        long time = System.currentTimeMillis() - HOUR / 2;
        click(a, R.id.meal_time_area);
        pickTime(a, "mTimePopTime", time);

        // Two foods: one from a type's list, one found by name.
        click(a, R.id.food_add_more);
        Intent chooseIntent = shadowOf(a).getNextStartedActivity();
        assertEquals("[]", chooseIntent.getStringExtra("meal_items_passing"));
        ChooseFoodActivity c = Robolectric.buildActivity(ChooseFoodActivity.class, chooseIntent).setup().get();
        ListView foods = c.findViewById(R.id.food_list);
        TestSupport.waitFor("foods of the first type", () -> foods.getCount() == 4);
        chooseFood(foods, 0, "150");   // 米饭
        ((EditText) c.findViewById(R.id.food_search_key)).setText("鸡");
        click(c, R.id.food_search);
        TestSupport.waitFor("search", () -> foods.getCount() == 2 && foods.getItemAtPosition(0).toString().startsWith("鸡蛋"));
        chooseFood(foods, 0, "50");
        assertTrue(text(c, R.id.chosen_foods).contains("共246大卡"));   // 1.16 × 150 + 1.44 × 50
        click(c, R.id.title_right);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        shadowOf(a).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        ViewGroup list = a.findViewById(R.id.meal_item_list);
        assertEquals(2, list.getChildCount());
        assertEquals("米饭/150克", text(list.getChildAt(0), R.id.meal_item_food_description));
        assertEquals("174大卡", text(list.getChildAt(0), R.id.meal_item_energy));

        // A photo from the gallery into the first slot.
        a.findViewById(R.id.i0).performClick();
        idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 1, 1);
        idle();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File png = new File(a.getCacheDir(), "meal.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ((EditText) a.findViewById(R.id.remark)).setText("少油");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        Meal meal = user.getMeals().get(0);
        assertEquals(Integer.valueOf(2), meal.getMeal_type());
        assertEquals(1, meal.getPicFileList().size());
        assertTrue(new File(meal.getPicFileList().get(0)).length() > 0);
        String id = meal.getMeal_duid();
        JsonObject sent = waitSent("meal", user, id, () -> Meal.getMealFromId(id).getIsSend());
        assertEquals(2, sent.getAsJsonArray("meal_items").size());
        assertEquals("鸡蛋", sent.getAsJsonArray("meal_items").get(1).getAsJsonObject().get("food_name").getAsString());

        // Edit: the stored type is checked again (GAPS 5.2 #2); the weight dialog rescales per 100 g.
        a = open(MealActivity.class, Meal.getMealFromId(id));
        assertTrue(((android.widget.RadioButton) a.findViewById(R.id.meal_type_lunch)).isChecked());
        list = a.findViewById(R.id.meal_item_list);
        list.getChildAt(0).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("174大卡", text(d.findViewById(R.id.nutrition_table_total_energy)));
        ((EditText) d.findViewById(R.id.food_weight)).setText("200");
        assertEquals("232大卡", text(d.findViewById(R.id.nutrition_table_total_energy)));
        assertEquals("51.8克", text(d.findViewById(R.id.nutrition_table_carbo_value)));
        d.findViewById(R.id.add).performClick();
        assertEquals("米饭/200克", text(list.getChildAt(0), R.id.meal_item_food_description));
        click(a, R.id.title_save);
        TestSupport.waitFor("edit sent", () -> sentRecord("meal", user, id).getAsJsonArray("meal_items").get(0)
                .getAsJsonObject().get("food_weight").getAsDouble() == 200 && Meal.getMealFromId(id).getIsSend());
        assertEquals(1, Meal.getMealFromId(id).getPicFileList().size());

        a = open(MealActivity.class, Meal.getMealFromId(id));
        click(a, R.id.title_delete);
        confirm(true);
        assertTrue(a.isFinishing());
        assertTrue(Meal.getMealFromId(id).getIsDeleted());
        assertTrue(user.getMeals().isEmpty());
        TestSupport.waitFor("deletion sent", () -> sentRecord("meal", user, id) == null && Meal.getMealFromId(id).getIsSend());
    }

    @Test
    public void mealRulesAndDiscardPrompts() {
        UserProfile user = TestSupport.loginNewUser("13800005004");
        MealActivity a = Robolectric.buildActivity(MealActivity.class).setup().get();
        click(a, R.id.title_save);
        assertEquals("请选择饮食类型", ShadowToast.getTextOfLatestToast());
        click(a, R.id.meal_type_snack);
        click(a, R.id.title_save);
        assertEquals("请选择用餐时间", ShadowToast.getTextOfLatestToast());
        click(a, R.id.meal_time_area);
        pickTime(a, "mTimePopTime", System.currentTimeMillis() + HOUR + 5 * 60000);
        assertEquals("请不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(a, R.id.meal_time));
        click(a, R.id.meal_time_area);
        pickTime(a, "mTimePopTime", System.currentTimeMillis() + HOUR - 5 * 60000);
        click(a, R.id.title_save);
        assertEquals("请添加食物", ShadowToast.getTextOfLatestToast());
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃添加该记录？"));
        confirm(true);
        assertTrue(a.isFinishing());
        assertNull(Meal.getMealFromId(((Meal) ReflectionHelpers.getField(a, "mMeal")).getMeal_duid()));

        Meal meal = AppConfigUtil.getGson().fromJson("{\"meal_duid\":\"m5004\",\"user_id\":\"" + user.getUser_id()
                + "\",\"meal_type\":3,\"meal_time\":\"2024-05-01 18:30:00\",\"meal_items\":[{\"food_name\":\"自制汤\",\"food_weight\":300}]}", Meal.class);
        meal.saveToDb();
        a = open(MealActivity.class, meal);
        a.onBackPressed();   // unchanged: closes without asking
        assertTrue(a.isFinishing());
        a = open(MealActivity.class, meal);
        ((ViewGroup) a.findViewById(R.id.meal_item_list)).getChildAt(0).findViewById(R.id.meal_item_delete).performClick();
        a.onBackPressed();
        idle();
        assertTrue(showing("是否放弃此次修改？"));
        confirm(true);
        assertTrue(a.isFinishing());
        assertEquals(1, Meal.getMealFromId("m5004").getMeal_items().size());
    }

    private static <T extends Activity> T open(Class<T> type, Object record) {
        Intent i = new Intent(AppConfigUtil.getApplicationContext(), type)
                .putExtra("PASSING_DATA", AppConfigUtil.getGson().toJson(record));
        return Robolectric.buildActivity(type, i).setup().get();
    }

    private JsonObject sentRecord(String kind, UserProfile user, String id) {
        for (JsonObject o : server.records(kind, user.getUser_id())) {
            if (id.equals(o.has("duid") ? o.get("duid").getAsString() : o.get("meal_duid").getAsString())) return o;
        }
        return null;
    }

    private JsonObject waitSent(String kind, UserProfile user, String id, BooleanSupplier marked) {
        TestSupport.waitFor(kind + " sent", () -> sentRecord(kind, user, id) != null && marked.getAsBoolean());
        return sentRecord(kind, user, id);
    }

    private static void chooseFood(ListView foods, int position, String weight) {
        foods.performItemClick(null, position, position);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(weight);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the open popup's pickers (hours, minutes of a length) and presses 确定. */
    private static void pick(Activity a, String popup, int hours, int minutes) {
        ViewGroup root = (ViewGroup) ((PopupWindow) ReflectionHelpers.getField(a, popup)).getContentView();
        ViewGroup pickers = (ViewGroup) root.getChildAt(1);
        ((NumberPicker) pickers.getChildAt(0)).setValue(hours);
        ((NumberPicker) pickers.getChildAt(2)).setValue(minutes);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idle();
    }

    private static void pickTime(Activity a, String popup, long millis) {
        ViewGroup root = (ViewGroup) ((PopupWindow) ReflectionHelpers.getField(a, popup)).getContentView();
        ViewGroup pickers = (ViewGroup) root.getChildAt(1);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        ((DatePicker) pickers.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) pickers.getChildAt(1)).setHour(c.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) pickers.getChildAt(1)).setMinute(c.get(Calendar.MINUTE));
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idle();
    }

    private static void confirm(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static boolean showing(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(text((TextView) v))) != null;
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) return found;
        }
        return null;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
