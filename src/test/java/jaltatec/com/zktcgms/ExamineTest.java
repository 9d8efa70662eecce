/*
 * Exercises the exam screens: adding an exam from the list, choosing lab groups, filling item
 * rows, attaching photos, saving, editing and deleting. It also checks date limits, group changes
 * and validation toasts. Every test logs in a new user against a fresh backend and drives dialogs
 * and popups through Robolectric shadows, idling the main looper after each click so handlers run.
 * chooseGroups waits for the lab group table first, so it must precede any row access. Uploads are
 * awaited by polling the backend's examine records for the user.
 */
package jaltatec.com.zktcgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Calendar;

import jaltatec.com.zktcgms.entities.LabCheckGroup;
import jaltatec.com.zktcgms.ui.activities.ExamineActivity;
import jaltatec.com.zktcgms.ui.activities.ExamineListActivity;
import stubs.backend.BackendServer;

/** Exams with lab items and photos, from the exam list to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExamineTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @Test
    public void examAddedEditedAndDeletedFromTheList() throws Exception {
        // The uid is kept to read this user's examine records on the backend.
        String uid = TestSupport.loginNewUser("13700001201").getUser_id();
        ActivityController<ExamineListActivity> list = Robolectric.buildActivity(ExamineListActivity.class).setup();
        // title_right on the list starts the exam screen; its queued intent is used to build the
        // ExamineActivity.
        list.get().findViewById(R.id.title_right).performClick();
        ExamineActivity exam = open(shadowOf(list.get()).getNextStartedActivity());
        // The empty group table is filled from the stand-in; two groups give their items in rank order.
        chooseGroups(exam, 0, 1);
        // The chosen group names are joined by a fullwidth comma and end with a space.
        assertEquals("血糖，血脂 ", text(exam, R.id.examine_type));
        // Seven item rows for the two groups together.
        assertEquals(7, rows(exam).getChildCount());
        // Rows 0 and 3 get values. After the upload, row 3's value is found under item lab-201
        // with unit mmol/L.
        setRow(exam, 0, "6.1");
        setRow(exam, 3, "4.5");
        // row joins the title, "=", the value and the unit, so an empty value reads as
        // "title=unit".
        assertEquals("空腹血糖=6.1mmol/L", row(exam, 0));

        // A gallery picture that cannot be opened leaves the slot empty; then two photos.
        photo(exam, R.id.i0, 1, new Intent().setData(TestSupport.goneDocument()));
        // The camera answer gets an empty result intent; photo writes the image to the uri the app
        // gave.
        photo(exam, R.id.i0, 0, new Intent());
        photo(exam, R.id.i1, 0, new Intent());
        // The save is awaited because the upload is only seen on the backend later.
        exam.findViewById(R.id.title_save).performClick();
        TestSupport.waitFor("exam uploaded", () -> server.records("examine", uid).size() == 1);
        JsonObject sent = server.records("examine", uid).get(0);
        // Groups are sent as a JSON array of their ids, in chosen order.
        assertEquals("[\"lab-1\",\"lab-2\"]", sent.get("groups").toString());
        assertTrue(sent.get("items").toString().contains("{\"item_id\":\"lab-201\",\"value\":\"4.5\",\"unit\":\"mmol/L\"}"));
        // Two paths, one per filled slot; the failed gallery pick adds none.
        assertEquals(2, sent.getAsJsonArray("picFileList").size());
        // The first path names a file on disk that is not empty.
        assertTrue(new File(sent.getAsJsonArray("picFileList").get(0).getAsString()).length() > 0);
        // Kept to check later that it survives deleting the first photo.
        String second = sent.getAsJsonArray("picFileList").get(1).getAsString();

        // Opened from the list: the first photo deleted, a save refused for want of results, then
        // the change saved; the second photo stays.
        exam = openFirst(list);
        // A long click on a filled slot asks to delete its photo; the positive button confirms.
        exam.findViewById(R.id.i0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing both values makes the save refuse with the results toast, and the screen stays
        // open.
        setRow(exam, 0, "");
        setRow(exam, 3, "");
        exam.findViewById(R.id.title_save).performClick();
        assertEquals("请至少填写一项检查结果", ShadowToast.getTextOfLatestToast());
        setRow(exam, 0, "5.8");
        exam.findViewById(R.id.title_save).performClick();
        // The edit is matched by the new value appearing in the first exam's items.
        TestSupport.waitFor("exam updated", () -> server.records("examine", uid).get(0).get("items").toString().contains("\"5.8\""));
        // Only the second photo's path remains after the first is deleted.
        assertEquals("[\"" + second + "\"]", server.records("examine", uid).get(0).getAsJsonArray("picFileList").toString());

        exam = openFirst(list);
        // title_delete asks first; the positive button confirms the delete.
        exam.findViewById(R.id.title_delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("exam deleted", () -> server.records("examine", uid).isEmpty());
        // After pausing and resuming, the list is expected to hold no exams.
        list.pause().resume();
        assertEquals(0, ((ListView) list.get().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void futureDateIsRefused() {
        TestSupport.loginNewUser("13700001202");
        ExamineActivity exam = open(null);
        // The time field starts at today's date.
        String today = text(exam, R.id.examine_time);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // A day ahead is refused: the field keeps today's text and a toast explains.
        assertEquals(today, pickDate(exam, day));
        assertEquals("请不要选择将来的时间", ShadowToast.getTextOfLatestToast());
        // day is now two days before today (+1, then -3); %tF formats it as year-month-day, the
        // form the field must show.
        day.add(Calendar.DATE, -3);
        assertEquals(String.format("%tF", day), pickDate(exam, day));
    }

    @Test
    public void itemsKeptWhenGroupsChange() {
        TestSupport.loginNewUser("13700001203");
        ExamineActivity exam = open(null);
        chooseGroups(exam, 0, 1);
        setRow(exam, 0, "6.1");
        setRow(exam, 3, "4.5");
        // Dropping 血脂 and adding 肾功能 keeps the 血糖 values and drops the 血脂 ones.
        chooseGroups(exam, 1, 2);
        // Toggling positions 1 and 2 drops 血脂 and adds 肾功能, which leaves 6 rows.
        assertEquals(6, rows(exam).getChildCount());
        assertEquals("空腹血糖=6.1mmol/L", row(exam, 0));
        // Row 3 is now the first 肾功能 item, with an empty value.
        assertEquals("血肌酐=μmol/L", row(exam, 3));
        chooseGroups(exam, 1);
        // Re-adding 血脂 puts its rows back at index 3 with empty values, so the 4.5 typed earlier
        // is not restored.
        assertEquals("总胆固醇=mmol/L", row(exam, 3));
    }

    @Test
    public void invalidExamsAreNotSaved() {
        String uid = TestSupport.loginNewUser("13700001204").getUser_id();
        ExamineActivity exam = open(null);
        // With no group chosen, the save asks for one.
        exam.findViewById(R.id.title_save).performClick();
        assertEquals("请选择检查项目", ShadowToast.getTextOfLatestToast());
        // A group is chosen, but with no value the save asks for a result.
        chooseGroups(exam, 3);
        exam.findViewById(R.id.title_save).performClick();
        assertEquals("请至少填写一项检查结果", ShadowToast.getTextOfLatestToast());
        setRow(exam, 0, "阴性");
        chooseGroups(exam, 0);
        // Once group 0 is added, row 0 is 空腹血糖, as the error text shows; "6,1" with a comma is
        // refused as a number.
        setRow(exam, 0, "6,1");
        exam.findViewById(R.id.title_save).performClick();
        assertEquals("空腹血糖：请输入正确的数值", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the screen open and sends nothing.
        assertFalse(exam.isFinishing());
        assertTrue(server.records("examine", uid).isEmpty());
    }

    /** Picks the day in the date popup and confirms; returns the date then shown. */
    private static String pickDate(ExamineActivity exam, Calendar day) {
        exam.findViewById(R.id.examine_time_area).performClick();
        idle();
        // The popup is the application shadow's latest one, so any popup opened after it would be
        // read instead.
        ViewGroup root = (ViewGroup) shadowOf(exam.getApplication()).getLatestPopupWindow().getContentView();
        ((DatePicker) ((ViewGroup) root.getChildAt(1)).getChildAt(0))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        idle();
        return text(exam, R.id.examine_time);
    }

    /** Taps an empty photo slot and answers 拍照 (0), which writes a photo, or 从相册中选择 (1) with the result. */
    private static void photo(ExamineActivity exam, int slot, int source, Intent result) throws Exception {
        exam.findViewById(slot).performClick();
        idle();
        // The source dialog is a list, and the item position picks camera or gallery.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(source);
        // The chooser's started intent is the one answered below.
        Intent started = shadowOf(exam).getNextStartedActivity();
        // For the camera, a 40x30 JPEG is written to the uri the app put in EXTRA_OUTPUT, as a
        // camera app would.
        if (source == 0) try (OutputStream os = exam.getContentResolver().openOutputStream((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // RESULT_OK is delivered with the given intent; for the gallery, its data is the chosen
        // picture.
        shadowOf(exam).receiveResult(started, Activity.RESULT_OK, result);
    }

    private static ExamineActivity open(Intent intent) {
        // With null, Robolectric builds the screen with a default intent, which these tests use
        // for a new exam.
        return Robolectric.buildActivity(ExamineActivity.class, intent).setup().get();
    }

    /** Back on the list, opens its first exam. */
    private static ExamineActivity openFirst(ActivityController<ExamineListActivity> list) {
        // Pausing and resuming the list precedes the read; exactly one exam is expected, and
        // clicking it opens that exam.
        ListView listView = list.pause().resume().get().findViewById(R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        shadowOf(listView).performItemClick(0);
        return open(shadowOf(list.get()).getNextStartedActivity());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Toggles the groups at these positions in the group dialog and confirms. */
    private static void chooseGroups(ExamineActivity exam, int... positions) {
        // The group dialog lists local LabCheckGroup rows, so they must exist first. Positions are
        // toggled, so passing a checked one unchecks it.
        TestSupport.waitFor("lab groups", () -> !LabCheckGroup.getAllLabCheckGroups().isEmpty());
        exam.findViewById(R.id.examine_type_area).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int p : positions) shadowOf(dialog.getListView()).performItemClick(p);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ViewGroup rows(ExamineActivity exam) {
        return exam.findViewById(R.id.examine_item_list);
    }

    /** "title=value unit" of an item row. */
    private static String row(ExamineActivity exam, int i) {
        // Each row is a ViewGroup whose first three children are the title, value and unit
        // TextViews.
        ViewGroup row = (ViewGroup) rows(exam).getChildAt(i);
        return ((TextView) row.getChildAt(0)).getText() + "=" + ((TextView) row.getChildAt(1)).getText() + ((TextView) row.getChildAt(2)).getText();
    }

    /**
     * Sets the value view of row i directly.
     */
    private static void setRow(ExamineActivity exam, int i, String value) {
        ((TextView) ((ViewGroup) rows(exam).getChildAt(i)).getChildAt(1)).setText(value);
    }
}
