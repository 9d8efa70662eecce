/*
 * Shows the app's prompts and pickers, built on AlertDialog and TimePopupWindow, and hands each
 * answer to the caller through one DialogCallback. The layout of its Object array depends on the
 * method that was called. The time pickers share listener(), which boxes the picked value as Long
 * or Integer, and showAtBottom(), which anchors the popup to the bottom of the parent view. The
 * picture chooser does not call back: it starts the camera or gallery with the two request codes,
 * so the result reaches the activity's onActivityResult. The medicine chooser chains two dialogs,
 * category first.
 */
package jaltatec.com.zktcgms.ui.widgets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.entities.DictItem;
import jaltatec.com.zktcgms.entities.Medicine;
import jaltatec.com.zktcgms.entities.MedicineHierarchy;

/** Static dialog helpers. Results go to {@link DialogCallback#onDialogDone(Object[])}. */
public final class UiHelper {
    /**
     * Request code of the camera intent; the calling activity compares it with the requestCode in
     * onActivityResult to tell a camera result from a gallery one.
     */
    public static final int REQUEST_CAMERA = 222;
    /**
     * Must stay different from REQUEST_CAMERA, or the two results could not be told apart.
     */
    public static final int REQUEST_GALLERY = 333;

    /**
     * The length and element types of r are set per method, as each method's doc states, so the
     * receiver casts by position.
     */
    public interface DialogCallback {
        void onDialogDone(Object[] r);
    }

    private UiHelper() {
    }

    /**
     * Either listener may be null; a button then only closes the dialog.
     */
    public static void showYesNoChooseDialog(Context context, String msg,
                                             DialogInterface.OnClickListener yes,
                                             DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context).setMessage(msg)
                .setPositiveButton("确定", yes).setNegativeButton("取消", no).show();
    }

    /** Date and time picker; r[0] = picked time in millis (Long). */
    public static TimePopupWindow showDateTimePickerLikeIos(Activity activity, View parent, long millis,
                                                            DialogCallback callback) {
        return showDateTimePickerLikeIos(activity, parent, TimePopupWindow.Type.ALL, millis, callback);
    }

    /** Picker showing the fields of {@code type}; r[0] = picked time in millis (Long). */
    public static TimePopupWindow showDateTimePickerLikeIos(Activity activity, View parent,
                                                            TimePopupWindow.Type type, long millis,
                                                            final DialogCallback callback) {
        // minutes false, so the picked value reaches the callback as a Long.
        return showAtBottom(activity, parent, new TimePopupWindow(activity, type, millis, listener(callback, false)));
    }

    /** Length picker; {@code millis} encodes the start length in HOUR_OF_DAY/MINUTE; r[0] = minutes (Integer). */
    public static TimePopupWindow showSportLengthDialog(Activity activity, View parent, long millis,
                                                        DialogCallback callback) {
        // The start length rides in a timestamp: only its hour and minute in the device's default
        // time zone are read, and the date is ignored.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(millis);
        // For example, a millis value whose local time is 01:30 gives 1 * 60 + 30 = 90;
        // HOUR_OF_DAY stops at 23, so no start length of 24 hours or more can be passed in.
        int minutes = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        return showAtBottom(activity, parent, TimePopupWindow.forLength(activity, minutes, listener(callback, true)));
    }

    /**
     * Adapts the popup's long result to DialogCallback; minutes picks the boxed type, Integer for
     * lengths and Long for timestamps, so receivers can cast r[0] directly.
     */
    private static TimePopupWindow.OnTimeSelectListener listener(final DialogCallback callback, final boolean minutes) {
        return new TimePopupWindow.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(long value) {
                // A null callback is allowed; the pick is then dropped.
                if (callback != null) {
                    // The (int) cast narrows before boxing, so 90 arrives as Integer 90; the
                    // (Object) casts stop the conditional from promoting both arms to long, which
                    // would box the length as a Long.
                    callback.onDialogDone(new Object[]{minutes ? (Object) (int) value : (Object) value});
                }
            }
        };
    }

    /**
     * Returns the popup even when the activity is finishing and nothing was shown, so the caller
     * always gets a window it can keep or dismiss.
     */
    private static TimePopupWindow showAtBottom(Activity activity, View parent, TimePopupWindow w) {
        if (!activity.isFinishing()) w.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        return w;
    }

    /**
     * Text input. {@code kind} 1 = decimal number (then {@code limit} = max digits after the
     * point), otherwise text (then {@code limit} = max length). With min/max set, they show as the
     * hint and a text that is not a number shows a toast; the caller checks the range (and empty
     * text) with its own message. r[0] = entered text.
     */
    public static void showInputDialog(final Context context, String title, int kind, String initial,
                                       final DialogCallback callback, final int limit,
                                       final Double min, final Double max) {
        // Read by the positive button's listener, so the text is taken when the user confirms, not
        // when the dialog opens.
        final EditText edit = new EditText(context);
        if (kind == 1) {
            // No signed flag, so the field accepts a decimal point but no minus sign.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // setFilters replaces the field's filter list, so the decimals filter is the only one;
            // a limit of 0 or less means no limit on fraction digits.
            if (limit > 0) edit.setFilters(new InputFilter[]{decimals(limit)});
        } else {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
            // A limit of 0 or less allows any length.
            if (limit > 0) edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        }
        edit.setSingleLine(true);
        // For example, min 0.0 and max 10.5 give the hint "0-10.5"; with only max set it reads
        // "-10.5", since a null bound prints as an empty string.
        if (min != null || max != null) edit.setHint(num(min) + "-" + num(max));
        if (initial != null) {
            edit.setText(initial);
            // Puts the cursor after the initial text so typing appends to it.
            edit.setSelection(edit.getText().length());
        }
        new AlertDialog.Builder(context).setTitle(title).setView(edit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The trimmed text is both checked and returned, so outer spaces never
                        // reach the caller.
                        String text = edit.getText().toString().trim();
                        // Checked only when a bound is given and the text is not empty; empty text
                        // and unbounded input go straight to the callback.
                        if ((min != null || max != null) && !text.isEmpty()) {
                            try {
                                // Parsed only to test the format; the value is discarded and the
                                // range is not compared here.
                                Double.parseDouble(text);
                            } catch (NumberFormatException e) {
                                Toast.makeText(context, "请输入数值", Toast.LENGTH_SHORT).show();
                                // Skips the callback; the button click still closes the dialog, so
                                // nothing is delivered for this entry.
                                return;
                            }
                        }
                        // r[0] is the trimmed string, never a parsed number, even for kind 1.
                        if (callback != null) callback.onDialogDone(new Object[]{text});
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Formats a bound for the hint: null gives "", a whole value drops its fraction (5.0 gives
     * "5"), and any other value prints as Double does (5.5 gives "5.5").
     */
    private static String num(Double d) {
        if (d == null) return "";
        return d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(d);
    }

    /**
     * Refuses any edit that would leave more than digits characters after the first decimal point.
     */
    private static InputFilter decimals(final int digits) {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The text as it would read after the edit: the kept text before dstart, the
                // inserted source range, and the kept text from dend on.
                String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                        + dest.subSequence(dend, dest.length());
                int dot = result.indexOf('.');
                // Returning "" discards the change, null accepts it; e.g. digits 2, field "3.14",
                // typing "1" at the end gives "3.141", dot 1, 5 - 1 - 1 = 3 > 2, so the key is
                // refused. Text without a point is always accepted.
                return dot >= 0 && result.length() - dot - 1 > digits ? "" : null;
            }
        };
    }

    /** Single choice of a dictionary item; r[0] = its key, r[1] = its value. */
    public static void showSelectListDialog(Context context, String title, final List<DictItem> items,
                                            int selected, final DialogCallback callback) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = items.get(i).getValue();
        // selected marks the preselected row; -1 leaves none marked, as AlertDialog treats it.
        new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap closes the dialog and answers at once; there is no confirm step,
                        // and cancel delivers nothing.
                        dialog.dismiss();
                        DictItem item = items.get(which);
                        if (callback != null) callback.onDialogDone(new Object[]{item.getKey(), item.getValue()});
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /** r[0] = List&lt;Integer&gt; checked positions (ascending), r[1] = List&lt;String&gt; their names. */
    public static void showMultipleCheckDialog(Context context, String title, final List<String> items,
                                               boolean[] checked, final DialogCallback callback) {
        // Works on a copy, so the caller's checked array is never changed; missing entries start
        // unchecked and extra ones are ignored.
        final boolean[] state = new boolean[items.size()];
        if (checked != null) System.arraycopy(checked, 0, state, 0, Math.min(checked.length, state.length));
        // state is both the initial ticks and the live record that the click listener updates,
        // read when the user confirms.
        new AlertDialog.Builder(context).setTitle(title)
                .setMultiChoiceItems(items.toArray(new String[0]), state, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        state[which] = isChecked;
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collected in index order: for items A, B, C with C then A ticked, r is
                        // positions [0, 2] and names [A, C]. No ticks still calls back with two
                        // empty lists.
                        List<Integer> positions = new ArrayList<>();
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < state.length; i++) {
                            if (state[i]) {
                                positions.add(i);
                                names.add(items.get(i));
                            }
                        }
                        if (callback != null) callback.onDialogDone(new Object[]{positions, names});
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * items[0]: camera (request 222, writing to {@code out} when given, else the result carries a
     * "data" thumbnail); items[1]: gallery (request 333).
     */
    public static void showPictureChooseDialog(final Activity activity, final Uri out, String title, String[] items) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Only index 0 means camera; any other tapped index starts the
                            // gallery.
                            if (which == 0) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (out != null) {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
                                    // Lets the receiving camera app write to out.
                                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                }
                                // The picture comes back through activity.onActivityResult, not
                                // through a DialogCallback.
                                activity.startActivityForResult(intent, REQUEST_CAMERA);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                activity.startActivityForResult(intent, REQUEST_GALLERY);
                            }
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no installed app handles the intent; the user gets a
                            // toast and no result follows.
                            Toast.makeText(activity, "没有可用的应用", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    public static void showLargeImage(Context context, Bitmap bitmap) {
        ImageView image = new ImageView(context);
        // Keeps the bitmap's aspect ratio when the view is sized to the dialog.
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        // create() rather than show(), so the dialog exists before the click listener that
        // dismisses it is attached.
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(image).create();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Category, then medicine; r[0] = a copy of the chosen Medicine (the catalogue stays untouched). */
    public static void showMediWheel(final Activity activity, View anchor, MedicineHierarchy hierarchy,
                                     final DialogCallback callback) {
        // A null hierarchy, a null list and an empty list all end in a toast with no dialog.
        final List<MedicineHierarchy.Category> categories = hierarchy == null ? null : hierarchy.getCategories();
        if (categories == null || categories.isEmpty()) {
            Toast.makeText(activity, "暂无药物信息", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) names[i] = categories.get(i).getName();
        new AlertDialog.Builder(activity).setTitle("选择药物类别")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MedicineHierarchy.Category category = categories.get(which);
                        // A category without a list gets an empty one, so its dialog opens with no
                        // rows.
                        final List<Medicine> medicines = category.getMedicines() == null
                                ? new ArrayList<Medicine>() : category.getMedicines();
                        String[] items = new String[medicines.size()];
                        for (int i = 0; i < items.length; i++) {
                            Medicine m = medicines.get(i);
                            String spec = m.getSpecifications();
                            // The specification is appended in brackets only when present, e.g.
                            // name "A" with spec "10mg" shows "A (10mg)".
                            items[i] = m.getMedicant_name() + (spec == null || spec.isEmpty() ? "" : " (" + spec + ")");
                        }
                        new AlertDialog.Builder(activity).setTitle(category.getName())
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int i) {
                                        Gson gson = AppConfigUtil.getGson();
                                        // The copy is a JSON round trip through the app's Gson, so
                                        // it holds only the fields that Gson writes and reads
                                        // back.
                                        Medicine copy = gson.fromJson(gson.toJson(medicines.get(i)), Medicine.class);
                                        if (callback != null) callback.onDialogDone(new Object[]{copy});
                                    }
                                })
                                .setNegativeButton("取消", null).show();
                    }
                })
                .setNegativeButton("取消", null).show();
    }
}
