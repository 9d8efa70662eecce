/*
 * Builds a popup in code with a cancel/confirm bar over a row of pickers, and hands the chosen
 * value to a listener. The private constructor makes the shared frame and buttons. The public
 * constructor adds date and time spinners, and forLength adds two number pickers for hours and
 * minutes. On confirm the popup closes and value() reads whichever pickers exist: the number
 * pickers when present, otherwise the date and time pickers, written into the calendar that
 * started at the initial time.
 */
package jaltatec.com.zktcgms.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Bottom popup with spinner pickers and a "确定" button, built in code. In date/time mode the
 * listener gets the picked time in millis (fields the type does not show keep the initial value;
 * seconds are zeroed); in length mode it gets a duration in minutes (0:00 to 23:59).
 */
public class TimePopupWindow extends PopupWindow {
    /**
     * ALL shows date and time, YEAR_MONTH_DAY only the date, and HOURS_MINS only the time.
     */
    public enum Type { ALL, YEAR_MONTH_DAY, HOURS_MINS }

    public interface OnTimeSelectListener {
        void onTimeSelect(long value);
    }

    /**
     * Filled by the public constructor or by forLength; the private constructor leaves it empty.
     */
    private final LinearLayout mPickers;
    private OnTimeSelectListener mListener;
    private DatePicker mDate;
    private TimePicker mTime;
    /**
     * Set only in length mode, and value() uses them to tell the modes apart.
     */
    private NumberPicker mHours, mMinutes;
    /**
     * Starts at the initial time; value() overwrites the picked fields in it, so fields that are
     * not shown keep their start values.
     */
    private final Calendar mCal = Calendar.getInstance();

    private TimePopupWindow(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xFFF0F0F0);
        Button cancel = flatButton(context, "取消");
        View gap = new View(context);
        Button ok = flatButton(context, "确定");
        bar.addView(cancel);
        // A zero-width view with weight 1 pushes the confirm button to the right edge.
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(ok);
        root.addView(bar);

        mPickers = new LinearLayout(context);
        mPickers.setGravity(Gravity.CENTER);
        root.addView(mPickers);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the listener runs; cancel closes it without calling the
                // listener.
                dismiss();
                if (mListener != null) mListener.onTimeSelect(value());
            }
        });

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // Focusable so the pickers take input; outside-touch dismissal needs a background drawable
        // on older platform versions, which is set next.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /** Date and/or time pickers starting at {@code millis}; the listener gets millis. */
    public TimePopupWindow(Context context, Type type, long millis, OnTimeSelectListener listener) {
        this(context);
        mListener = listener;
        mCal.setTimeInMillis(millis);
        // A Holo theme gives the pickers their spinner mode.
        Context spinner = new android.view.ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);
        if (type != Type.HOURS_MINS) {
            mDate = new DatePicker(spinner);
            // The calendar view is turned off and spinners on, so only the spinner columns show.
            mDate.setCalendarViewShown(false);
            mDate.setSpinnersShown(true);
            // Calendar months count from 0, as DatePicker's do, so the month passes straight
            // through.
            mDate.updateDate(mCal.get(Calendar.YEAR), mCal.get(Calendar.MONTH), mCal.get(Calendar.DAY_OF_MONTH));
            mPickers.addView(mDate);
        }
        if (type != Type.YEAR_MONTH_DAY) {
            mTime = new TimePicker(spinner);
            // 24-hour mode makes the hours 0-23 map straight to HOUR_OF_DAY.
            mTime.setIs24HourView(true);
            mTime.setCurrentHour(mCal.get(Calendar.HOUR_OF_DAY));
            mTime.setCurrentMinute(mCal.get(Calendar.MINUTE));
            mPickers.addView(mTime);
        }
    }

    /** Length picker (hours and minutes) starting at {@code minutes}; the listener gets minutes. */
    public static TimePopupWindow forLength(Context context, int minutes, OnTimeSelectListener listener) {
        TimePopupWindow w = new TimePopupWindow(context);
        w.mListener = listener;
        // Hours wrap at a day: 150 minutes gives 2 and 30, and 1500 gives 1 and 0 because 25 hours
        // wraps to 1.
        w.mHours = number(context, 23, minutes / 60 % 24);
        w.mMinutes = number(context, 59, minutes % 60);
        w.mPickers.addView(w.mHours);
        w.mPickers.addView(label(context, "小时"));
        w.mPickers.addView(w.mMinutes);
        w.mPickers.addView(label(context, "分钟"));
        return w;
    }

    private long value() {
        if (mHours != null) {
            // At most 23*60+59 = 1439 minutes.
            return mHours.getValue() * 60 + mMinutes.getValue();
        }
        if (mDate != null) {
            // Clearing focus first applies any edit still in progress in a spinner's text field
            // before the values are read.
            mDate.clearFocus();
            // Setting year, month and day leaves the hour and minute alone, so in date-only mode a
            // start of 08:15:42 with a new date gives that date at 08:15:00.
            mCal.set(mDate.getYear(), mDate.getMonth(), mDate.getDayOfMonth());
        }
        if (mTime != null) {
            mTime.clearFocus();
            mCal.set(Calendar.HOUR_OF_DAY, mTime.getCurrentHour());
            mCal.set(Calendar.MINUTE, mTime.getCurrentMinute());
        }
        mCal.set(Calendar.SECOND, 0);
        mCal.set(Calendar.MILLISECOND, 0);
        return mCal.getTimeInMillis();
    }

    private static Button flatButton(Context c, String text) {
        Button b = new Button(c, null, android.R.attr.borderlessButtonStyle);
        b.setText(text);
        b.setTextColor(0xFF1E88E5);
        return b;
    }

    private static NumberPicker number(Context c, int max, int value) {
        NumberPicker p = new NumberPicker(c);
        p.setMinValue(0);
        p.setMaxValue(max);
        p.setValue(value);
        // Blocks focus to the picker's inner text field, so the value changes by scrolling rather
        // than typing.
        p.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }

    private static TextView label(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        // Padding values are in pixels.
        t.setPadding(8, 0, 24, 0);
        return t;
    }
}
