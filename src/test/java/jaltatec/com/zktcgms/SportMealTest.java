/*
 * Drives the sport and meal entry screens end to end under Robolectric. Each test logs in a fresh
 * user, opens an activity with an optional record passed as JSON in the PASSING_DATA extra, and
 * works it through its views, pickers and dialogs. After each save or delete, the test checks the
 * local database through the entity lookups. It then polls the records the backend server received
 * until the record appears, changes or disappears and the local copy is flagged sent. Every helper
 * click or dialog answer drains the main looper, so the next assertion sees the resulting toasts,
 * dialogs and started activities.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.*;
import static jaltatec.com.zktcgms.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.google.gson.JsonObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;
import java.util.function.Predicate;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.*;
import jaltatec.com.zktcgms.ui.activities.*;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SportMealTest {
    /**
     * Both values are in milliseconds; they build times around now and let timestamps be compared
     * at minute precision.
     */
    private static final long HOUR = 3600 * 1000L, MIN = 60000L;
    /**
     * Fetched again before every test; sent() reads from it what the app uploaded.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void sportIsAddedEditedAndDeletedThroughTheScreen() {
        UserProfile user = TestSupport.loginNewUser("13800005001");
        // No stored types: the screen fetches them, keeps them, and only then takes input.
        SportActivity a = open(SportActivity.class, null);
        // waitFor polls until the fetched types are stored; three are expected before any input is
        // given.
        waitFor("sport types", () -> SportType.getAllSportType().size() == 3);
        // A length of 75 minutes is split by pick into 1 on the hour picker and 15 on the minute
        // picker.
        pick(a, R.id.sport_length_area, 75);
        click(a, R.id.sport_medium);
        assertEquals("412.5", text(a, R.id.sport_calary));   // 5.5 per minute × 75
        // One hour in the past, so the future-time check accepts it.
        long start = System.currentTimeMillis() - HOUR;
        pick(a, R.id.sport_time_area, start);
        ((EditText) a.findViewById(R.id.remark)).setText("晚饭后");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        String id = user.getSports().get(0).getDuid();
        // The pickers carry no seconds, so both sides are divided by MIN, dropping everything
        // below the minute.
        assertEquals(start / MIN, Sport.getSportById(id).getStart_time().getTime() / MIN);
        // Both conditions are needed: the server copy alone does not show that the local record
        // was flagged as sent.
        waitFor("sport sent", () -> sent("sport", user, id) != null && Sport.getSportById(id).getIsSend());
        assertEquals(75, sent("sport", user, id).get("long_time").getAsInt());
        assertEquals("晚饭后", sent("sport", user, id).get("remark").getAsString());

        // Edit the stored record (as the data tab passes it): heavy intensity.
        a = open(SportActivity.class, Sport.getSportById(id));
        assertEquals("412.5", text(a, R.id.sport_calary));
        click(a, R.id.sport_heavy);
        // 600 / 75 gives 8 per minute for heavy, against 5.5 for medium above.
        assertEquals("600", text(a, R.id.sport_calary));
        click(a, R.id.title_save);
        waitFor("edit sent", () -> sent("sport", user, id).get("sport_intensity").getAsInt() == 3
                && Sport.getSportById(id).getIsSend());

        // Delete: flagged and kept in the database, gone from the list and the stand-in.
        a = open(SportActivity.class, Sport.getSportById(id));
        click(a, R.id.title_delete);
        confirm(true);
        assertTrue(a.isFinishing());
        assertTrue(Sport.getSportById(id).getIsDeleted());
        assertTrue(user.getSports().isEmpty());
        // After deletion, the server no longer holds the record, yet the local flagged row still
        // reports it as sent.
        waitFor("deletion sent", () -> sent("sport", user, id) == null && Sport.getSportById(id).getIsSend());
    }

    @Test
    public void sportRulesAndDiscardPrompts() {
        UserProfile user = TestSupport.loginNewUser("13800005002");
        // The screen is pointed at an address where the type fetch is expected to fail, which
        // produces the toast awaited below.
        AppConfigUtil.setServerUrl(AppConfigUtil.getApplicationContext(), "http://127.0.0.1:1/");
        SportActivity a = open(SportActivity.class, null);   // no types stored and none fetched
        waitFor("fetch failure", () -> "无法获取运动相关信息，请稍后重试".equals(toast()));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Called again with its result discarded, before the types are written straight to the
        // database.
        TestSupport.backend();
        // Rates come out as 2.5 × i + 0.5, that is 3.0, 5.5 and 8.0 per minute; light over 40
        // minutes gives 3.0 × 40 = 120.
        for (int i = 1; i <= 3; i++) new SportType(i, "强度" + i, i * 2.5 + 0.5).saveToDb();
        a = open(SportActivity.class, null);
        click(a, R.id.title_cancel);   // nothing entered: closes without asking
        assertTrue(a.isFinishing());

        a = open(SportActivity.class, null);
        click(a, R.id.title_save);
        // Checks run in order: length first, then intensity, each stopping the save with its own
        // toast.
        assertEquals("请选择运动时长", toast());
        pick(a, R.id.sport_length_area, 40);
        click(a, R.id.title_save);
        assertEquals("请选择运动强度", toast());
        click(a, R.id.sport_light);
        assertEquals("120", text(a, R.id.sport_calary));
        // Two hours and five minutes ahead is refused, while two hours minus five minutes below is
        // accepted, so the allowed margin lies between the two.
        pick(a, R.id.sport_time_area, System.currentTimeMillis() + 2 * HOUR + 5 * MIN);
        assertEquals("请不要选择未来的时间！", toast());
        a.onBackPressed();   // back prompts like 取消
        // The back press posts the prompt, so the looper is drained before checking it.
        idle();
        assertTrue(showing("是否放弃添加该记录？"));
        // The negative answer keeps the screen open with its input.
        confirm(false);
        assertFalse(a.isFinishing());
        pick(a, R.id.sport_time_area, System.currentTimeMillis() + 2 * HOUR - 5 * MIN);
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        // checkValidity refuses two hours and one minute ahead directly on the entity, without the
        // screen.
        assertEquals("请不要选择未来的时间！", new Sport("u", "d", 1, new Date(System.currentTimeMillis() + 2 * HOUR + MIN), 30).checkValidity());

        // An edited record asks before dropping changes; "不，我要保存" saves them.
        Sport stored = user.getSports().get(0);
        // Opens the record just saved, as an edit.
        a = open(SportActivity.class, stored);
        click(a, R.id.sport_heavy);
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃此次修改？"));
        // Here the negative button is the one that saves; intensity 3 is the heavy choice clicked
        // above.
        confirm(false);
        assertEquals(Integer.valueOf(3), Sport.getSportById(stored.getDuid()).getSport_intensity());
    }

    @Test
    public void mealIsAddedEditedAndDeletedThroughTheScreen() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13800005003");
        // No meal_type dictionary stored: the layout's own buttons give the type.
        MealActivity a = open(MealActivity.class, null);
        click(a, R.id.meal_type_lunch);
        pick(a, R.id.meal_time_area, System.currentTimeMillis() - HOUR / 2);

        // Two foods: one from a type's list, one found by name.
        click(a, R.id.food_add_more);
        // The test builds the chooser itself from the captured intent and hands its result back
        // with receiveResult below.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        ChooseFoodActivity c = Robolectric.buildActivity(ChooseFoodActivity.class, chooser).setup().get();
        ListView foods = c.findViewById(R.id.food_list);
        // Four foods are listed once loading ends.
        waitFor("foods", () -> foods.getCount() == 4);
        // chooseFood always takes the first row.
        chooseFood(foods, "150");   // 米饭
        ((EditText) c.findViewById(R.id.food_search_key)).setText("鸡");
        click(c, R.id.food_search);
        waitFor("search", () -> foods.getCount() == 2 && foods.getItemAtPosition(0).toString().startsWith("鸡蛋"));
        chooseFood(foods, "50");
        // 1.16 × 150 = 174 for the rice and 1.44 × 50 = 72 for the egg, giving 246.
        assertTrue(text(c, R.id.chosen_foods).endsWith("共246大卡"));   // 1.16 × 150 + 1.44 × 50
        click(c, R.id.title_right);
        shadowOf(a).receiveResult(chooser, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        ViewGroup list = a.findViewById(R.id.meal_item_list);
        assertEquals("米饭/150克", text(list.getChildAt(0).findViewById(R.id.meal_item_food_description)));
        assertEquals("174大卡", text(list.getChildAt(0).findViewById(R.id.meal_item_energy)));

        // A photo from the gallery into the first slot.
        photo(a, 1, new Intent().setData(Uri.fromFile(png("meal.png"))));
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        String id = user.getMeals().get(0).getMeal_duid();
        Meal meal = Meal.getMealFromId(id);
        // The stored picture path must lead to a non-empty file.
        assertTrue(new File(meal.getPicFileList().get(0)).length() > 0);
        waitFor("meal sent", () -> sent("meal", user, id) != null && Meal.getMealFromId(id).getIsSend());
        // Weights are uploaded as doubles, hence 50.0.
        assertTrue(sent("meal", user, id).toString().contains("\"food_name\":\"鸡蛋\",\"food_weight\":50.0"));

        // Edit: the stored type is checked again; the weight dialog rescales per 100 g.
        a = open(MealActivity.class, meal);
        assertTrue(((RadioButton) a.findViewById(R.id.meal_type_lunch)).isChecked());
        list = a.findViewById(R.id.meal_item_list);
        list.getChildAt(0).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.food_weight)).setText("200");
        // Scaling per 100 g: 1.16 × 200 = 232 kcal, and the 51.8 g of carbohydrate is 25.9 g per
        // 100 g doubled.
        assertEquals("232大卡", text(d.findViewById(R.id.nutrition_table_total_energy)));
        assertEquals("51.8克", text(d.findViewById(R.id.nutrition_table_carbo_value)));
        d.findViewById(R.id.add).performClick();
        assertEquals("米饭/200克", text(list.getChildAt(0).findViewById(R.id.meal_item_food_description)));
        click(a, R.id.title_save);
        waitFor("edit sent", () -> sent("meal", user, id).toString().contains("\"food_weight\":200.0") && Meal.getMealFromId(id).getIsSend());
        // Editing foods leaves the stored picture list as it was.
        assertEquals(meal.getPicFileList(), Meal.getMealFromId(id).getPicFileList());

        a = open(MealActivity.class, Meal.getMealFromId(id));
        click(a, R.id.title_delete);
        confirm(true);
        assertTrue(a.isFinishing());
        assertTrue(Meal.getMealFromId(id).getIsDeleted());
        assertTrue(user.getMeals().isEmpty());
        waitFor("deletion sent", () -> sent("meal", user, id) == null && Meal.getMealFromId(id).getIsSend());
    }

    @Test
    public void mealRulesAndDiscardPrompts() throws Exception {
        UserProfile user = TestSupport.loginNewUser("13800005004");
        MealActivity a = open(MealActivity.class, null);
        click(a, R.id.title_save);
        // Meal checks run in order: type, then time, then foods.
        assertEquals("请选择饮食类型", toast());
        click(a, R.id.meal_type_snack);
        click(a, R.id.title_save);
        assertEquals("请选择用餐时间", toast());
        // An hour and five minutes ahead is refused and leaves the time field empty; an hour minus
        // five minutes is accepted.
        pick(a, R.id.meal_time_area, System.currentTimeMillis() + HOUR + 5 * MIN);
        assertEquals("请不要选择将来的时间", toast());
        assertEquals("", text(a, R.id.meal_time));
        pick(a, R.id.meal_time_area, System.currentTimeMillis() + HOUR - 5 * MIN);
        click(a, R.id.title_save);
        assertEquals("请添加食物", toast());
        // A gallery picture that cannot be opened leaves the slot empty.
        photo(a, 1, new Intent().setData(TestSupport.goneDocument()));
        click(a, R.id.i0);
        assertTrue(showing("拍照"));
        ShadowDialog.getLatestDialog().dismiss();
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃添加该记录？"));
        confirm(true);
        assertTrue(a.isFinishing());

        // Stored with type 3, a time at the epoch and one item without an id weighing 300.
        Meal meal = new Meal(user.getUser_id(), "m5004", 3, new Date(0), Collections.singletonList(new MealItem(null, "汤", 300.0)));
        // Two photos, so removing one can be told apart from keeping none.
        meal.setPicFileList(Arrays.asList(png("stored.png").getPath(), png("stored2.png").getPath()));
        meal.saveToDb();
        a = open(MealActivity.class, meal);
        click(a, R.id.title_cancel);   // unchanged: closes without asking
        assertTrue(a.isFinishing());
        a = open(MealActivity.class, meal);   // only the remark changed: asks, and saving keeps the photos
        ((EditText) a.findViewById(R.id.remark)).setText("少油");
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃此次修改？"));
        confirm(false);
        assertEquals("少油", Meal.getMealFromId("m5004").getRemark());
        assertEquals(meal.getPicFileList(), Meal.getMealFromId("m5004").getPicFileList());
        a = open(MealActivity.class, meal);
        click(a, R.id.i0);   // a filled slot opens the large view
        // The large view is found as the ImageView whose parent is a FrameLayout inside the
        // dialog.
        View big = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ImageView && v.getParent() instanceof FrameLayout);
        assertNotNull(((BitmapDrawable) ((ImageView) big).getDrawable()).getBitmap());
        ShadowDialog.getLatestDialog().dismiss();
        ((ViewGroup) a.findViewById(R.id.meal_item_list)).getChildAt(0).findViewById(R.id.meal_item_delete).performClick();
        click(a, R.id.title_cancel);
        assertTrue(showing("是否放弃此次修改？"));
        confirm(true);
        assertTrue(a.isFinishing());
        assertEquals(1, Meal.getMealFromId("m5004").getMeal_items().size());

        // With the meal_type dictionary the buttons are rebuilt from it; a long press drops a photo.
        String[] names = {"早餐", "午餐", "晚餐", "加餐"};
        // Codes 1 to 4 with their names, in that order.
        for (int i = 0; i < 4; i++) new DictItem("meal_type", String.valueOf(i + 1), names[i], i).saveToDb();
        a = open(MealActivity.class, meal);
        RadioGroup types = a.findViewById(R.id.meal_type);
        // The stored type 3 selects the third name once the buttons are rebuilt.
        assertEquals("晚餐", text(types.findViewById(types.getCheckedRadioButtonId())));
        // The fourth child carries code 4, checked after the save.
        types.getChildAt(3).performClick();
        // The long press on the first slot offers deletion; confirming drops stored.png and leaves
        // stored2.png.
        a.findViewById(R.id.i0).performLongClick();
        idle();
        assertTrue(showing("删除该图片"));
        confirm(true);
        // A save refused for want of foods, then the foods back: the second photo is kept.
        String foods = AppConfigUtil.getGson().toJson(Meal.getMealFromId("m5004").getMeal_items());
        ((ViewGroup) a.findViewById(R.id.meal_item_list)).getChildAt(0).findViewById(R.id.meal_item_delete).performClick();
        click(a, R.id.title_save);
        assertEquals("请添加食物", toast());
        click(a, R.id.food_add_more);
        // The chooser result is delivered directly under the meal_items_passing extra, without
        // running the chooser.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("meal_items_passing", foods));
        click(a, R.id.title_save);
        assertEquals(Integer.valueOf(4), Meal.getMealFromId("m5004").getMeal_type());
        // png rewrites the same cache file, so its path equals the one stored earlier.
        assertEquals(Collections.singletonList(png("stored2.png").getPath()), Meal.getMealFromId("m5004").getPicFileList());
    }

    /** Taps the first photo slot, empty, and answers 拍照 (0) or 从相册中选择 (1) with the result. */
    private static void photo(MealActivity a, int source, Intent result) {
        // The slot must be empty for the source menu to appear.
        click(a, R.id.i0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
        // Draining the looper lets the menu choice start its activity before
        // getNextStartedActivity reads it.
        idle();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /**
     * Writes a blank 40 × 30 PNG under the cache directory, overwriting any file of that name, and
     * returns the file for its path or URI.
     */
    private static File png(String name) throws Exception {
        File png = new File(AppConfigUtil.getApplicationContext().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private static <T extends Activity> T open(Class<T> type, Object record) {
        Intent i = new Intent(AppConfigUtil.getApplicationContext(), type);
        // With no record the screen opens for a new entry; otherwise the record goes through the
        // app's own Gson, and setup() runs the activity up to resumed.
        return Robolectric.buildActivity(type, record == null ? i : i.putExtra("PASSING_DATA", AppConfigUtil.getGson().toJson(record))).setup().get();
    }

    /**
     * Returns the server's copy of a record, or null when the server has none, which the tests
     * read as deleted or not yet sent.
     */
    private JsonObject sent(String kind, UserProfile user, String id) {
        for (JsonObject o : server.records(kind, user.getUser_id())) {
            // Meals are keyed by meal_duid and every other kind by duid.
            if (id.equals(o.get(kind.equals("meal") ? "meal_duid" : "duid").getAsString())) return o;
        }
        return null;
    }

    /**
     * Taps the first row, types the weight into the first EditText in the dialog and confirms.
     */
    private static void chooseFood(ListView foods, String weight) {
        foods.performItemClick(null, 0, 0);
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(weight);
        confirm(true);
    }

    /** Opens a picker and sets it (a length in minutes, or a time in millis), then presses 确定. */
    private static void pick(Activity a, int area, long value) {
        click(a, area);
        // The popups are read from the activity's fields by reflection: mTimePopLen for the sport
        // length, mTimePopTime for every other area, the meal time included.
        String popup = area == R.id.sport_length_area ? "mTimePopLen" : "mTimePopTime";
        ViewGroup root = (ViewGroup) ((PopupWindow) ReflectionHelpers.getField(a, popup)).getContentView();
        // Child 1 of the content holds the pickers; child 0 is a bar whose third child is the
        // confirm button pressed at the end.
        ViewGroup p = (ViewGroup) root.getChildAt(1);
        // A length picker has number pickers at positions 0 and 2, taking hours and minutes from
        // the minute value: 75 gives 1 and 15.
        if (p.getChildAt(0) instanceof NumberPicker) {
            ((NumberPicker) p.getChildAt(0)).setValue((int) value / 60);
            ((NumberPicker) p.getChildAt(2)).setValue((int) value % 60);
        } else {
            // Otherwise the date and time pickers are set from a Calendar in the default time
            // zone, dropping seconds.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(value);
            ((DatePicker) p.getChildAt(0)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            TimePicker t = (TimePicker) p.getChildAt(1);
            t.setHour(c.get(Calendar.HOUR_OF_DAY));
            t.setMinute(c.get(Calendar.MINUTE));
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idle();
    }

    /**
     * Presses the positive or negative button of the latest dialog, then drains the looper.
     */
    private static void confirm(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static boolean showing(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only if the latest dialog is still showing and some TextView in it has exactly this
        // text.
        return d.isShowing() && find(d.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(text(v))) != null;
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null.
     */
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

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Runs the tasks posted to the main looper so their effects are visible at once.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
