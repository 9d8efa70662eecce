/*
 * Exercises MedicineActivity in its record, insulin, other, mix and plan modes, together with
 * MedicinePlanActivity, and checks what the BackendServer stores. Helpers act the way a user
 * would: tapCommon taps the common-medicine grid, pick walks the two-level category dialog, search
 * runs SearchMedicineActivity and hands its result back, and setTime works the time popup. Every
 * click is followed by idling the main looper, so posted work and dialogs settle before the next
 * step. waitForRecords polls the server until it holds exactly n records of a kind whose items,
 * written as sorted name=amount pairs, match the expected string.
 */
package jaltatec.com.zktcgms;

import static jaltatec.com.zktcgms.TestSupport.backend;
import static jaltatec.com.zktcgms.TestSupport.loginNewUser;
import static jaltatec.com.zktcgms.TestSupport.waitFor;
import static jaltatec.com.zktcgms.ui.activities.MedicineActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.gson.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.MedicineBase;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.ui.activities.*;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MedicineTest {
    /**
     * The toast shown when a plan already exists at the chosen time; the last test checks it on
     * save and again on picking the time.
     */
    private static final String TIME_TAKEN = "已经存在该时间的服药计划，请选择其他时间！";
    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
    }

    @Test
    public void medicineAndInsulinRecordsAreAddedEditedAndDeleted() {
        UserProfile user = loginNewUser("13900000601");
        // A medicine record: a common one, one from the picker and a searched one.
        MedicineActivity a = open(TYPE_RECORD_MEDICINE, null);
        // A medicine record hides the insulin picker, and an insulin record hides the medicine
        // picker further down.
        assertEquals(View.GONE, a.findViewById(R.id.add_insulin).getVisibility());
        tapCommon(a, "二甲双胍片");
        pick(a, R.id.add_medicine, "磺脲类", "格列美脲片");
        search(a, "阿卡波糖", "阿卡波糖片");
        // add raises the dose by one, from 1.0 to 2.0, as the expected string shows.
        click(row(a, "格列美脲片"), R.id.add);
        ((EditText) a.findViewById(R.id.remark)).setText("饭前");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        // One medication record holding all three items; waitForRecords sorts the items, so their
        // order does not matter.
        List<JsonObject> stored = waitForRecords(user, "medication", 1, "二甲双胍片=1.0,格列美脲片=2.0,阿卡波糖片=1.0");
        assertEquals("饭前", stored.get(0).get("remark").getAsString());

        // Edit: the changed record prompts on cancel; "save" drops the item set to zero.
        a = open(TYPE_RECORD_MEDICINE, latest(user));
        // sub lowers the dose from 1.0 to 0.0; on saving, that item is dropped from the record.
        click(row(a, "二甲双胍片"), R.id.sub);
        click(a, R.id.title_cancel);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);   // 不，我要保存
        waitForRecords(user, "medication", 1, "格列美脲片=2.0,阿卡波糖片=1.0");
        // The user's locally held record is updated along with the server's.
        assertEquals(2, user.getMediRecords().get(0).getItems().size());

        a = open(TYPE_RECORD_MEDICINE, latest(user));
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medication", 0, null);
        assertTrue(user.getMediRecords().isEmpty());

        // An insulin record at a chosen time, then a dose edit and a delete.
        a = open(TYPE_RECORD_INSULIN, null);
        assertEquals(View.GONE, a.findViewById(R.id.add_medicine).getVisibility());
        pick(a, R.id.add_insulin, "长效胰岛素", "甘精胰岛素注射液");
        search(a, "门冬", "门冬胰岛素30注射液");
        setTime(a, 7, 30);
        // The field shows a date and then the time, so only the end is compared.
        assertTrue(text(a, R.id.medicine_time).endsWith(" 07:30"));
        click(a, R.id.title_save);
        stored = waitForRecords(user, "medication", 1, "甘精胰岛素注射液=1.0,门冬胰岛素30注射液=1.0");
        assertTrue(stored.get(0).get("taking_time").getAsString().contains(" 07:30"));
        a = open(TYPE_RECORD_INSULIN, latest(user));
        // Typing a dose replaces the 1.0 set when the medicine was added.
        dose(a, "甘精胰岛素注射液").setText("12");
        click(a, R.id.title_save);
        waitForRecords(user, "medication", 1, "甘精胰岛素注射液=12.0,门冬胰岛素30注射液=1.0");
        a = open(TYPE_RECORD_INSULIN, latest(user));
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medication", 0, null);

        // An 'other' record offers both pickers, each with its own list.
        a = open(TYPE_RECORD_OTHER, null);
        pick(a, R.id.add_medicine, "磺脲类", "格列美脲片");
        pick(a, R.id.add_insulin, "长效胰岛素", "甘精胰岛素注射液");
        // row throws when no row matches, so these two calls assert that both medicines were
        // added.
        row(a, "格列美脲片");
        row(a, "甘精胰岛素注射液");
    }

    @Test
    public void medicinePlansAreListedAddedEditedAndDeleted() {
        UserProfile user = loginNewUser("13900000602");
        ActivityController<MedicinePlanActivity> list = Robolectric.buildActivity(MedicinePlanActivity.class).setup();
        // The hint stays visible while the user has no plans.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.list_hint).getVisibility());
        click(list.get(), R.id.title_right);
        // The title's right button starts MedicineActivity in plan mode with no data passed in.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(TYPE_MEDICINE_PLAN, intent.getIntExtra(TYPE, -1));
        assertNull(intent.getStringExtra(PASSING_DATA));

        // A new plan at the default time (now): a searched medicine and a common one.
        MedicineActivity a = open(intent);
        String now = text(a, R.id.medicine_time);
        search(a, "二甲双胍", "二甲双胍片");
        tapCommon(a, "氨氯地平片");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        // On the server each plan item is its own medical_plan record, so two medicines give n =
        // 2.
        waitForRecords(user, "medical_plan", 2, "二甲双胍片=1.0,氨氯地平片=1.0");
        // Both plans share one time, so the list has a single row, and its first line is that
        // time.
        assertEquals(now, planRow(list, 1, android.R.id.text1));

        // A new record starts with the plan items of its time.
        a = open(TYPE_RECORD_MIX, null);
        row(a, "二甲双胍片");
        row(a, "氨氯地平片");

        // Edit: one medicine removed, a dose raised, the time moved.
        a = openPlan(list);
        click(row(a, "氨氯地平片"), R.id.delete);
        click(row(a, "二甲双胍片"), R.id.add);
        // Three hours later, wrapped past midnight: hour 22 becomes 1.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        setTime(a, hour, 15);
        click(a, R.id.title_save);
        // After the delete, one plan record remains, and its dose was raised from 1.0 to 2.0.
        List<JsonObject> plans = waitForRecords(user, "medical_plan", 1, "二甲双胍片=2.0");
        String moved = String.format("%02d:15", hour);
        assertEquals(moved, plans.get(0).get("taking_time").getAsString());
        assertEquals(moved, planRow(list, 1, android.R.id.text1));
        // The second line of the row lists each medicine with its dose.
        assertTrue(planRow(list, 1, android.R.id.text2).startsWith("二甲双胍片 2"));

        a = openPlan(list);
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medical_plan", 0, null);
        // Resuming makes the list reload, so the hint shows again once no plan is left.
        list.pause().resume();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.list_hint).getVisibility());
        assertTrue(user.getMedicalPlanMap().isEmpty());
    }

    @Test
    public void zeroDosesAreDroppedOrRefusedAndDosesKeepTwoDecimals() {
        UserProfile user = loginNewUser("13900000603");
        MedicineActivity a = open(TYPE_RECORD_MEDICINE, null);
        tapCommon(a, "二甲双胍片");
        click(row(a, "二甲双胍片"), R.id.sub);
        click(row(a, "二甲双胍片"), R.id.sub);              // never below zero
        assertEquals("0.0", dose(a, "二甲双胍片").getText().toString());
        click(a, R.id.title_save);
        // Saving is refused while every dose is zero, and the activity stays open.
        assertEquals("请服用至少一种药物", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        tapCommon(a, "格列美脲片");
        dose(a, "格列美脲片").setText("1.234");
        // The typed dose is kept to two decimals: 1.234 becomes 1.23.
        assertEquals("1.23", dose(a, "格列美脲片").getText().toString());
        click(row(a, "格列美脲片"), R.id.add);
        // add adds one to the kept value: 1.23 becomes 2.23.
        assertEquals("2.23", dose(a, "格列美脲片").getText().toString());
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        waitForRecords(user, "medication", 1, "格列美脲片=2.23");
    }

    @Test
    public void aMedicineAddedTwiceAndAnExistingPlanTimeAreRefused() {
        UserProfile user = loginNewUser("13900000604");
        MedicineActivity a = open(TYPE_RECORD_MEDICINE, null);
        tapCommon(a, "二甲双胍片");
        search(a, "二甲双胍片", "二甲双胍片");
        assertEquals("该药物已经添加", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.medicne_dose_list)).getChildCount());   // one row and its divider

        // b is a new plan at the default time; then a first plan is saved at that time.
        MedicineActivity b = open(TYPE_MEDICINE_PLAN, null);
        String time = text(b, R.id.medicine_time);
        // The field reads HH:mm, so characters 0–1 are the hour and characters 3–4 the minute.
        int h = Integer.parseInt(time.substring(0, 2)), m = Integer.parseInt(time.substring(3));
        a = open(TYPE_MEDICINE_PLAN, null);
        tapCommon(a, "氨氯地平片");
        setTime(a, h, m);
        click(a, R.id.title_save);
        waitForRecords(user, "medical_plan", 1, "氨氯地平片=1.0");

        tapCommon(b, "阿托伐他汀钙片");
        click(b, R.id.title_save);
        // b's default time now belongs to the plan just saved, so saving b is refused and b stays
        // open.
        assertEquals(TIME_TAKEN, ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        ShadowToast.reset();
        // Picking the taken time again is refused at once, before any save.
        setTime(b, h, m);
        assertEquals(TIME_TAKEN, ShadowToast.getTextOfLatestToast());
        // The plan map is keyed by time; it still holds only the first plan.
        assertEquals(1, user.getMedicalPlanMap().get(time).size());
    }

    private static MedicineActivity open(int type, String data) {
        return open(new Intent(RuntimeEnvironment.getApplication(), MedicineActivity.class)
                .putExtra(TYPE, type).putExtra(PASSING_DATA, data));
    }

    private static MedicineActivity open(Intent intent) {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(MedicineActivity.class, intent).setup().get();
    }

    /** Opens the first plan row. */
    private static MedicineActivity openPlan(ActivityController<MedicinePlanActivity> list) {
        ((ListView) list.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // The row click starts MedicineActivity with that plan; the started intent is opened
        // directly.
        return open(shadowOf(list.get()).getNextStartedActivity());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        // Searching from the decor view lets the same helper serve both activities and inflated
        // rows.
        click(a.getWindow().getDecorView(), id);
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A view's text in the resumed plan list's first row. */
    private static String planRow(ActivityController<MedicinePlanActivity> list, int rows, int id) {
        // Pausing and resuming makes the activity reload its plans before the adapter is read.
        list.pause().resume();
        ListView lv = list.get().findViewById(R.id.list);
        assertEquals(rows, lv.getAdapter().getCount());
        // getView with a null convert view inflates a fresh row for position 0.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
    }

    private static void tapCommon(MedicineActivity a, String name) {
        ViewGroup grid = a.findViewById(R.id.usual_medicine);
        // The grid fills in asynchronously, so the helper waits until it has children.
        waitFor("common medicines", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(name)) {
                grid.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no common medicine " + name);
    }

    private static View row(MedicineActivity a, String name) {
        ViewGroup list = a.findViewById(R.id.medicne_dose_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Dose rows carry their MedicineBase as a tag; divider views are skipped because they
            // don't.
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof MedicineBase && ((MedicineBase) tag).getMedicant_name().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static EditText dose(MedicineActivity a, String name) {
        return row(a, name).findViewById(R.id.dose);
    }

    private static String latest(UserProfile user) {
        return AppConfigUtil.getGson().toJson(user.getMediRecords().get(0));
    }

    /** Clicks until the hierarchy has arrived, then picks category and medicine. */
    private static void pick(MedicineActivity a, int button, String category, String name) {
        // The dialog shown before the clicks is remembered. Each poll clicks again until a
        // different dialog appears, which means the category hierarchy has loaded.
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor("hierarchy", () -> {
            click(a, button);
            return ShadowDialog.getLatestDialog() != before;
        });
        // The first dialog lists categories; choosing one shows a second dialog with that
        // category's medicines.
        choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), category);
        choose(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), name);
    }

    private static void choose(ListView items, String prefix) {
        int i = 0;
        while (!items.getAdapter().getItem(i).toString().startsWith(prefix)) i++;
        // Item i is clicked with a null view and the position as its id.
        items.performItemClick(null, i, i);
        idle();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static void search(MedicineActivity a, String key, String name) {
        EditText box = a.findViewById(R.id.search_key);
        box.setText(key);
        // The search action starts SearchMedicineActivity for a result, with the typed key as its
        // KEY extra.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(key, started.getStringExtra("KEY"));
        SearchMedicineActivity s = Robolectric.buildActivity(SearchMedicineActivity.class, started).setup().get();
        ListView results = s.findViewById(R.id.medicine_list);
        waitFor("search results", () -> results.getAdapter().getCount() > 0);
        // The trailing space makes the prefix match only the exact name followed by more text, so
        // a longer name that starts the same way is not chosen.
        choose(results, name + " ");
        assertTrue(s.isFinishing());
        // The result is handed back by hand, because the two activities were built separately.
        shadowOf(a).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    /** The popup: a bar (取消, gap, 确定), then the pickers, time last. */
    private static void setTime(MedicineActivity a, int hour, int minute) {
        click(a, R.id.medicine_time_area);
        ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup pickers = (ViewGroup) root.getChildAt(1);
        // The time picker is the last child, whether or not a date picker comes before it.
        TimePicker picker = (TimePicker) pickers.getChildAt(pickers.getChildCount() - 1);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idle();
    }

    /** Waits for n records of the kind on the stand-in, with these items (any order). */
    private List<JsonObject> waitForRecords(UserProfile user, String kind, int n, String doses) {
        waitFor(kind + " on the stand-in", () -> {
            List<JsonObject> r = server.records(kind, user.getUser_id());
            // With n = 0 the items are not compared, so doses may be null.
            return r.size() == n && (n == 0 || sorted(Arrays.stream(doses.split(","))).equals(doses(kind, r)));
        });
        return server.records(kind, user.getUser_id());
    }

    private static String doses(String kind, List<JsonObject> records) {
        // A medication record keeps its items in an array, so the first record's items are used;
        // for plans, each record is itself an item.
        List<JsonElement> items = new ArrayList<>(kind.equals("medication") ? records.get(0).getAsJsonArray("items").asList() : records);
        return sorted(items.stream().map(JsonElement::getAsJsonObject)
                .map(m -> m.get("medicant_name").getAsString() + "=" + m.get("taking_amount").getAsDouble()));
    }

    private static String sorted(Stream<String> parts) {
        // Sorting both sides makes the comparison ignore item order: "b=1.0,a=2.0" and
        // "a=2.0,b=1.0" both become "a=2.0,b=1.0".
        return parts.sorted().collect(Collectors.joining(","));
    }
}
