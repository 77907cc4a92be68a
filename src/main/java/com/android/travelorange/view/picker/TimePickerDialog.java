/*
 * Builds a bottom-anchored dialog with two non-looping wheels, for hour and minute. The Builder
 * collects options in a shared Params object, and create() inflates the layout, fills and
 * positions the wheels and styles the window. It then stores the wheels back into Params. When the
 * finish button is tapped, getSelectedTimeValue reads those wheels and merges them with the
 * default or current date, and the dialog passes the result to the listener.
 */
package com.android.travelorange.view.picker;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimePickerDialog extends Dialog {

    public TimePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(Calendar selectedValue);
    }

    public static class Builder {

        private final Params params;

        public Builder(Context context) {
            params = new Params();
            params.context = context;
        }

        public TimePickerDialog create() {
            // The theme depends on params.shadow, which chooses between the shadowed and the
            // shadowless no-title dialog style.
            final TimePickerDialog dialog = new TimePickerDialog(params.context,
                    params.shadow ? R.style.Theme_Light_NoTitle_Dialog : R.style.Theme_Light_NoTitle_NoShadow_Dialog);
            final View view = LayoutInflater.from(params.context).inflate(R.layout.time_picker_dialog, null);

            Calendar calendar = Calendar.getInstance();

            final LoopView loopHour = view.findViewById(R.id.loop_hour);
            // The labels run "00" to "23", so a wheel index equals the hour it shows.
            loopHour.setArrayList(buildNumberList(0, 24));
            int defHour = calendar.get(Calendar.HOUR_OF_DAY);
            // An unset (-1) or out-of-range hour falls back to the current hour; the minute wheel
            // below follows the same rule with 0 to 59.
            if (params.defaultHour >= 0 && params.defaultHour <= 23) {
                loopHour.setCurrentItem(params.defaultHour);
            } else {
                loopHour.setCurrentItem(defHour);
            }
            loopHour.setNotLoop();

            final LoopView loopMin = view.findViewById(R.id.loop_min);
            loopMin.setArrayList(buildNumberList(0, 60));
            final int defMin = calendar.get(Calendar.MINUTE);
            if (params.defaultMin >= 0 && params.defaultMin <= 59) {
                loopMin.setCurrentItem(params.defaultMin);
            } else {
                loopMin.setCurrentItem(defMin);
            }
            loopMin.setNotLoop();

            view.findViewById(R.id.tx_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The selected time is read only when the button is tapped, so it reflects the
                    // wheels' positions at that moment.
                    params.callback.onTimeSelected(getSelectedTimeValue());
                }
            });

            // set dialog window params
            Window window = dialog.getWindow();
            if (null != window) {
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Bottom_Rising);
            }

            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(params.canCancel);
            dialog.setCancelable(params.canCancel);
            // getSelectedTimeValue reads the wheels from here; create() sets them before any click
            // can reach that method.
            params.loopHour = loopHour;
            params.loopMin = loopMin;
            return dialog;
        }

        /**
         * Each date part comes from the Builder default when it is set, otherwise from today. Hour
         * and minute are parsed from the wheel labels, e.g. "07" becomes 7.
         */
        private Calendar getSelectedTimeValue() {
            Calendar defDate = Calendar.getInstance();

            final int year;
            if (params.defaultYear > 0) {
                year = params.defaultYear;
            } else {
                year = defDate.get(Calendar.YEAR);
            }

            // months are zero-based, so January (0) is a valid default
            final int month;
            if (params.defaultMonth >= 0) {
                month = params.defaultMonth;
            } else {
                month = defDate.get(Calendar.MONTH);
            }

            final int date;
            // Unlike the month, day 0 counts as unset, since day-of-month starts at 1.
            if (params.defaultDay > 0) {
                date = params.defaultDay;
            } else {
                date = defDate.get(Calendar.DATE);
            }

            int selectedHour = Integer.parseInt(params.loopHour.getCurrentItemValue());
            int selectedMin = Integer.parseInt(params.loopMin.getCurrentItemValue());

            Candy.INSTANCE.logd("time picker "
                    + "getSelectedTimeValue " + year + "-" + month + "-" + date + " " + selectedHour + ":" + selectedMin);
            // Seconds are zeroed, but milliseconds keep whatever Calendar.getInstance() held,
            // because set() leaves that field untouched.
            defDate.set(year, month, date, selectedHour, selectedMin, 0);
            return defDate;
        }

        /**
         * Values are stored unchecked; create() checks the hour and minute ranges, and
         * getSelectedTimeValue checks the date parts. It must be called before create() for the
         * wheels to start at these values.
         */
        Builder setDefaultValue(int defaultYear, int defaultMonth, int defaultDay, int defaultHour, int defaultMin) {
            this.params.defaultYear = defaultYear;
            this.params.defaultMonth = defaultMonth;
            this.params.defaultDay = defaultDay;
            this.params.defaultHour = defaultHour;
            this.params.defaultMin = defaultMin;
            return this;
        }

        /**
         * Calendar.MONTH is zero-based and is passed through unchanged, which matches how
         * getSelectedTimeValue feeds it back into Calendar.set.
         */
        public Builder setDefaultValue(@NonNull Calendar calendar) {
            return setDefaultValue(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
        }

        public Builder setOnTimeSelectedListener(OnTimeSelectedListener onTimeSelectedListener) {
            this.params.callback = onTimeSelectedListener;
            return this;
        }

        /**
         * Zero-pads values below 10; e.g. start 0 and count 3 give "00", "01", "02". The returned
         * list is fixed-size.
         */
        private static List<String> buildNumberList(int startNum, int counts) {
            String[] list = new String[counts];
            for (int i = startNum; i < startNum + counts; i++) {
                list[i - startNum] = (i < 10 ? "0" : "") + i;
            }
            return Arrays.asList(list);
        }
    }

    /**
     * -1 in any default field means "not set".
     */
    private static final class Params {
        private boolean shadow = true;
        private boolean canCancel = true;
        private Context context;

        private OnTimeSelectedListener callback;
        private int defaultYear = -1;
        private int defaultMonth = -1;
        private int defaultDay = -1;

        private int defaultHour = -1;
        private int defaultMin = -1;

        private LoopView loopHour;
        private LoopView loopMin;
    }
}
