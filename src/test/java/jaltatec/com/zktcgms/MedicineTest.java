package jaltatec.com.zktcgms;

import static jaltatec.com.zktcgms.TestSupport.backend;
import static jaltatec.com.zktcgms.TestSupport.loginNewUser;
import static jaltatec.com.zktcgms.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.MedicineBase;
import jaltatec.com.zktcgms.entities.UserProfile;
import jaltatec.com.zktcgms.ui.activities.MedicineActivity;
import jaltatec.com.zktcgms.ui.activities.MedicinePlanActivity;
import jaltatec.com.zktcgms.ui.activities.SearchMedicineActivity;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MedicineTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = backend();
    }

    @Test
    public void medicineAndInsulinRecordsAreAddedEditedAndDeleted() {
        UserProfile user = loginNewUser("13900000601");
        // A medicine record: a common one, one from the picker and a searched one.
        MedicineActivity a = open(MedicineActivity.TYPE_RECORD_MEDICINE, null);
        assertEquals(View.GONE, a.findViewById(R.id.add_insulin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.title_delete).getVisibility());
        tapCommon(a, "二甲双胍片");
        pick(a, R.id.add_medicine, "磺脲类", "格列美脲片");
        search(a, "阿卡波糖", "阿卡波糖片");
        click(row(a, "格列美脲片"), R.id.add);
        ((EditText) a.findViewById(R.id.remark)).setText("饭前");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        List<JsonObject> stored = waitForRecords(user, "medication", 1, "二甲双胍片=1.0,格列美脲片=2.0,阿卡波糖片=1.0");
        assertEquals("饭前", stored.get(0).get("remark").getAsString());

        // Edit: the changed record prompts on cancel; "save" drops the item set to zero.
        a = open(MedicineActivity.TYPE_RECORD_MEDICINE, AppConfigUtil.getGson().toJson(user.getMediRecords().get(0)));
        assertEquals("饭前", ((EditText) a.findViewById(R.id.remark)).getText().toString());
        click(row(a, "二甲双胍片"), R.id.sub);
        click(a, R.id.title_cancel);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);   // 不，我要保存
        assertTrue(a.isFinishing());
        waitForRecords(user, "medication", 1, "格列美脲片=2.0,阿卡波糖片=1.0");
        assertEquals(2, user.getMediRecords().get(0).getItems().size());

        // Delete.
        a = open(MedicineActivity.TYPE_RECORD_MEDICINE, AppConfigUtil.getGson().toJson(user.getMediRecords().get(0)));
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medication", 0, null);
        assertTrue(user.getMediRecords().isEmpty());

        // An insulin record at a chosen time, then a dose edit and a delete.
        a = open(MedicineActivity.TYPE_RECORD_INSULIN, null);
        assertEquals(View.GONE, a.findViewById(R.id.add_medicine).getVisibility());
        pick(a, R.id.add_insulin, "长效胰岛素", "甘精胰岛素注射液");
        search(a, "门冬", "门冬胰岛素30注射液");
        setTime(a, 7, 30);
        assertTrue(text(a, R.id.medicine_time).endsWith(" 07:30"));
        click(a, R.id.title_save);
        stored = waitForRecords(user, "medication", 1, "甘精胰岛素注射液=1.0,门冬胰岛素30注射液=1.0");
        assertTrue(stored.get(0).get("taking_time").getAsString().contains(" 07:30"));
        a = open(MedicineActivity.TYPE_RECORD_INSULIN, AppConfigUtil.getGson().toJson(user.getMediRecords().get(0)));
        ((EditText) row(a, "甘精胰岛素注射液").findViewById(R.id.dose)).setText("12");
        click(a, R.id.title_save);
        waitForRecords(user, "medication", 1, "甘精胰岛素注射液=12.0,门冬胰岛素30注射液=1.0");
        a = open(MedicineActivity.TYPE_RECORD_INSULIN, AppConfigUtil.getGson().toJson(user.getMediRecords().get(0)));
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medication", 0, null);
    }

    @Test
    public void medicinePlansAreListedAddedEditedAndDeleted() {
        UserProfile user = loginNewUser("13900000602");
        ActivityController<MedicinePlanActivity> list = Robolectric.buildActivity(MedicinePlanActivity.class).setup();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.list_hint).getVisibility());
        click(list.get(), R.id.title_right);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MedicineActivity.TYPE_MEDICINE_PLAN, intent.getIntExtra(MedicineActivity.TYPE, -1));
        assertNull(intent.getStringExtra(MedicineActivity.PASSING_DATA));

        // A new plan at the default time (now): a searched medicine and a common one.
        MedicineActivity a = open(intent);
        String now = text(a, R.id.medicine_time);
        search(a, "二甲双胍", "二甲双胍片");
        tapCommon(a, "氨氯地平片");
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        waitForRecords(user, "medical_plan", 2, "二甲双胍片=1.0,氨氯地平片=1.0");
        list.pause().resume();
        assertEquals(now, planRow(list, 0, android.R.id.text1));
        assertEquals(View.GONE, list.get().findViewById(R.id.list_hint).getVisibility());

        // A new record starts with the plan items of its time.
        a = open(MedicineActivity.TYPE_RECORD_MIX, null);
        row(a, "二甲双胍片");
        row(a, "氨氯地平片");

        // Edit: one medicine removed, a dose raised, the time moved.
        ((ListView) list.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
        a = open(shadowOf(list.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_delete).getVisibility());
        click(row(a, "氨氯地平片"), R.id.delete);
        click(row(a, "二甲双胍片"), R.id.add);
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24;
        setTime(a, hour, 15);
        click(a, R.id.title_save);
        List<JsonObject> plans = waitForRecords(user, "medical_plan", 1, "二甲双胍片=2.0");
        String moved = String.format("%02d:15", hour);
        assertEquals(moved, plans.get(0).get("taking_time").getAsString());
        list.pause().resume();
        assertEquals(1, ((ListView) list.get().findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(moved, planRow(list, 0, android.R.id.text1));
        assertTrue(planRow(list, 0, android.R.id.text2).startsWith("二甲双胍片 2"));

        // Delete.
        ((ListView) list.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
        a = open(shadowOf(list.get()).getNextStartedActivity());
        click(a, R.id.title_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForRecords(user, "medical_plan", 0, null);
        list.pause().resume();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.list_hint).getVisibility());
        assertTrue(user.getMedicalPlanMap().isEmpty());
    }

    @Test
    public void zeroDosesAreDroppedOrRefusedAndDosesKeepTwoDecimals() {
        UserProfile user = loginNewUser("13900000603");
        MedicineActivity a = open(MedicineActivity.TYPE_RECORD_MEDICINE, null);
        tapCommon(a, "二甲双胍片");
        click(row(a, "二甲双胍片"), R.id.sub);
        assertEquals("0.0", doseText(a, "二甲双胍片"));
        click(row(a, "二甲双胍片"), R.id.sub);              // never below zero
        assertEquals("0.0", doseText(a, "二甲双胍片"));
        click(a, R.id.title_save);
        assertEquals("请服用至少一种药物", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        tapCommon(a, "格列美脲片");
        ((EditText) row(a, "格列美脲片").findViewById(R.id.dose)).setText("1.234");
        assertEquals("1.23", doseText(a, "格列美脲片"));
        click(row(a, "格列美脲片"), R.id.add);
        assertEquals("2.23", doseText(a, "格列美脲片"));
        click(a, R.id.title_save);
        assertTrue(a.isFinishing());
        waitForRecords(user, "medication", 1, "格列美脲片=2.23");
    }

    @Test
    public void aMedicineAddedTwiceAndAnExistingPlanTimeAreRefused() {
        UserProfile user = loginNewUser("13900000604");
        MedicineActivity a = open(MedicineActivity.TYPE_RECORD_MEDICINE, null);
        tapCommon(a, "二甲双胍片");
        search(a, "二甲双胍片", "二甲双胍片");
        assertEquals("该药物已经添加", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.medicne_dose_list)).getChildCount());   // one row and its divider

        // b is a new plan at the default time; a first plan is saved at that time.
        MedicineActivity b = open(MedicineActivity.TYPE_MEDICINE_PLAN, null);
        String time = text(b, R.id.medicine_time);
        a = open(MedicineActivity.TYPE_MEDICINE_PLAN, null);
        tapCommon(a, "氨氯地平片");
        String[] hm = time.split(":");
        setTime(a, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
        click(a, R.id.title_save);
        waitForRecords(user, "medical_plan", 1, "氨氯地平片=1.0");

        tapCommon(b, "阿托伐他汀钙片");
        click(b, R.id.title_save);
        assertEquals("已经存在该时间的服药计划，请选择其他时间！", ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        ShadowToast.reset();
        setTime(b, Integer.parseInt(hm[0]), Integer.parseInt(hm[1]));
        assertEquals("已经存在该时间的服药计划，请选择其他时间！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, user.getMedicalPlanMap().get(time).size());
    }

    // ---- helpers ----

    private static MedicineActivity open(int type, String data) {
        return open(new Intent(RuntimeEnvironment.getApplication(), MedicineActivity.class)
                .putExtra(MedicineActivity.TYPE, type).putExtra(MedicineActivity.PASSING_DATA, data));
    }

    private static MedicineActivity open(Intent intent) {
        return Robolectric.buildActivity(MedicineActivity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        click(a.getWindow().getDecorView(), id);
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String planRow(ActivityController<MedicinePlanActivity> list, int position, int id) {
        ListView lv = list.get().findViewById(R.id.list);
        View v = lv.getAdapter().getView(position, null, lv);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the common medicine's label once the common list has arrived. */
    private static void tapCommon(MedicineActivity a, String name) {
        ViewGroup grid = a.findViewById(R.id.usual_medicine);
        waitFor("common medicines", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = (TextView) grid.getChildAt(i);
            if (t.getText().toString().equals(name)) {
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no common medicine " + name);
    }

    /** The chosen-medicine row of the name. */
    private static View row(MedicineActivity a, String name) {
        ViewGroup list = a.findViewById(R.id.medicne_dose_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof MedicineBase && ((MedicineBase) tag).getMedicant_name().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String doseText(MedicineActivity a, String name) {
        return ((EditText) row(a, name).findViewById(R.id.dose)).getText().toString();
    }

    /** The picker from the hierarchy (clicked until the hierarchy has arrived): category, then medicine. */
    private static void pick(MedicineActivity a, int button, String category, String name) {
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor("hierarchy", () -> {
            click(a, button);
            return ShadowDialog.getLatestDialog() != before;
        });
        chooseItem(category);
        chooseItem(name);
    }

    private static void chooseItem(String startsWith) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().startsWith(startsWith)) {
                items.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + startsWith);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Searches from the screen's search box and brings the chosen result back. */
    private static void search(MedicineActivity a, String key, String name) {
        EditText box = a.findViewById(R.id.search_key);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(key, started.getStringExtra(SearchMedicineActivity.KEY));
        SearchMedicineActivity s = Robolectric.buildActivity(SearchMedicineActivity.class, started).setup().get();
        ListView results = s.findViewById(R.id.medicine_list);
        waitFor("search results", () -> results.getAdapter().getCount() > 0);
        int i = 0;
        while (!results.getAdapter().getItem(i).toString().startsWith(name + " ")) i++;
        results.performItemClick(null, i, i);
        assertTrue(s.isFinishing());
        shadowOf(a).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
    }

    /** Confirms the time popup at hour:minute (today's date kept). */
    private static void setTime(MedicineActivity a, int hour, int minute) {
        click(a, R.id.medicine_time_area);
        View root = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TimePicker picker = (TimePicker) ((ViewGroup) ((ViewGroup) root).getChildAt(1)).getChildAt(((ViewGroup) ((ViewGroup) root).getChildAt(1)).getChildCount() - 1);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        Button ok = (Button) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(2);
        ok.performClick();
        idle();
    }

    /** Waits until the stand-in holds n records of the kind for the user, the first with these "name=dose" items. */
    private List<JsonObject> waitForRecords(UserProfile user, String kind, int n, String doses) {
        waitFor(kind + " on the stand-in", () -> {
            List<JsonObject> r = server.records(kind, user.getUser_id());
            return r.size() == n && (doses == null || sorted(doses.split(",")).equals(doses(kind, r)));
        });
        return server.records(kind, user.getUser_id());
    }

    /** The sorted "name=dose" of a record's items, or of a list of plans. */
    private static List<String> doses(String kind, List<JsonObject> records) {
        List<String> out = new ArrayList<>();
        Iterable<JsonElement> items = kind.equals("medication") ? records.get(0).getAsJsonArray("items") : (Iterable) records;
        for (JsonElement e : items) {
            JsonObject m = e.getAsJsonObject();
            out.add(m.get("medicant_name").getAsString() + "=" + m.get("taking_amount").getAsDouble());
        }
        return sorted(out.toArray(new String[0]));
    }

    private static List<String> sorted(String[] parts) {
        Arrays.sort(parts);
        return Arrays.asList(parts);
    }
}
