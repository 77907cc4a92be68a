/*
 * Builds a date picker dialog that slides up from the bottom of the screen, with one LoopView
 * wheel each for the year, the month and the day. Builder collects the title, the default date,
 * the year span and the listener. create then inflates the layout, fills the wheels through the
 * static wheel helper and wires the finish button. On finish, the dialog is dismissed and selected
 * turns the three wheel values into a Calendar. DateTimePickerDialog reuses the static helpers
 * wheel, selected and bottom.
 */
package com.android.travelorange.view.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A bottom-anchored dialog with year, month and day wheels, built through Builder. The years run
 * from 100 years ago to maxYearOffset years ahead.
 */
public class DatePickerDialog extends Dialog {

    public DatePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Calendar c);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private Calendar defaultValue = Calendar.getInstance();
        /**
         * This is how many years past the current one the year wheel reaches. It is 0 unless set,
         * so by default the wheel ends at this year.
         */
        private int maxYearOffset;
        private OnDateSelectedListener callback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDefaultValue(Calendar calendar) {
            defaultValue = calendar;
            return this;
        }

        public Builder setMaxYearOffset(int maxYearOffset) {
            this.maxYearOffset = maxYearOffset;
            return this;
        }

        public Builder setOnTimeSelectedListener(OnDateSelectedListener listener) {
            callback = listener;
            return this;
        }

        public DatePickerDialog create() {
            final DatePickerDialog dialog = new DatePickerDialog(context, R.style.Theme_Light_NoTitle_Dialog);
            View view = LayoutInflater.from(context).inflate(R.layout.date_picker_dialog, null);
            ((TextView) view.findViewById(R.id.vTitle)).setText(title);
            // The year wheel starts 100 years back and holds 101 + maxYearOffset entries. With an
            // offset of 5 that is 106 years, ending 5 years ahead. A default year outside that
            // span is pinned to the nearest end.
            int firstYear = Calendar.getInstance().get(Calendar.YEAR) - 100;
            final LoopView loopYear = wheel(view, R.id.loop_year, firstYear, 101 + maxYearOffset, defaultValue.get(Calendar.YEAR));
            final LoopView loopMonth = wheel(view, R.id.loop_month, 1, 12, defaultValue.get(Calendar.MONTH) + 1);
            // The day wheel always offers 1 to 31, whatever month is chosen; selected caps the day
            // to the month's length.
            final LoopView loopDay = wheel(view, R.id.loop_day, 1, 31, defaultValue.get(Calendar.DATE));
            view.findViewById(R.id.tx_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so the listener sees it
                    // already closed.
                    dialog.dismiss();
                    callback.onDateSelected(selected(loopYear, loopMonth, loopDay));
                }
            });
            bottom(dialog, view);
            return dialog;
        }
    }

    /**
     * A wheel of the zero-padded numbers from first on (count of them), not looping, with value
     * selected.
     */
    static LoopView wheel(View view, int id, int first, int count, int value) {
        List<String> list = new ArrayList<>();
        for (int i = first; i < first + count; i++) {
            // %02d pads single digits, so 5 is shown as "05". selected parses the text back with
            // parseInt.
            list.add(String.format(Locale.US, "%02d", i));
        }
        LoopView loopView = view.findViewById(id);
        loopView.setArrayList(list);
        // setNotLoop must run before setCurrentItem. clamp only limits the index to the list once
        // looping is off, so an out-of-range value lands on the first or last entry instead of
        // staying off the list.
        loopView.setNotLoop();
        // The value is turned into a list index by subtracting the first number. For example,
        // month 3 with first 1 gives index 2.
        loopView.setCurrentItem(value - first);
        return loopView;
    }

    /**
     * Today's time of day on the picked date; a day past the month's end becomes its last day.
     */
    static Calendar selected(LoopView loopYear, LoopView loopMonth, LoopView loopDay) {
        Calendar c = Calendar.getInstance();
        // The day is set to 1 first so that getActualMaximum measures the chosen month, not the
        // current day's overflow. The time-of-day fields keep the values Calendar.getInstance
        // gave.
        c.set(Integer.parseInt(loopYear.getCurrentItemValue()), Integer.parseInt(loopMonth.getCurrentItemValue()) - 1, 1);
        // Picking 31 with February in a non-leap year gives min(31, 28) = 28, so the result is
        // February 28 rather than rolling into March.
        c.set(Calendar.DATE, Math.min(Integer.parseInt(loopDay.getCurrentItemValue()), c.getActualMaximum(Calendar.DATE)));
        return c;
    }

    static void bottom(Dialog dialog, View view) {
        Window window = dialog.getWindow();
        if (window != null) {
            // Clearing the decor padding lets the matching width below run edge to edge.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            // Together with the full width and wrapped height, this pins the dialog to the bottom
            // of the screen.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.Animation_Bottom_Rising);
        }
        dialog.setContentView(view);
    }
}
