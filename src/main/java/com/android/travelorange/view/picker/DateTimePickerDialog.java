/*
 * Builds a bottom-anchored dialog for picking a date and a time of day, reusing DatePickerDialog's
 * static wheel, selected and bottom helpers. The year wheel covers the current year and the ten
 * years after it. The hour wheel covers 0 to 23 and the minute wheel 0 to 59. On finish,
 * DatePickerDialog.selected supplies the date, and the hour and minute wheels then overwrite its
 * time, with the seconds set to zero.
 */
package com.android.travelorange.view.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garbelor.guide.question.R;

import java.util.Calendar;

/**
 * A bottom-anchored dialog with year, month, day, hour and minute wheels, built through Builder.
 * The years run from this year to ten years ahead.
 */
public class DateTimePickerDialog extends Dialog {

    public DateTimePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public interface OnDateTimeSelectedListener {
        void onDateTimeSelected(Calendar result);
    }

    public static class Builder {

        private final Context context;
        private String title;
        private Calendar defaultValue = Calendar.getInstance();
        private OnDateTimeSelectedListener callback;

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

        public Builder setOnDateTimeSelectedListener(OnDateTimeSelectedListener listener) {
            callback = listener;
            return this;
        }

        public DateTimePickerDialog create() {
            final DateTimePickerDialog dialog = new DateTimePickerDialog(context, R.style.Theme_Light_NoTitle_Dialog);
            View view = LayoutInflater.from(context).inflate(R.layout.date_time_picker_dialog, null);
            ((TextView) view.findViewById(R.id.vTitle)).setText(title);
            // There are 11 entries: this year plus ten ahead. A default year earlier than this
            // year is pinned to the first entry, this year.
            final LoopView loopYear = DatePickerDialog.wheel(view, R.id.loop_year, Calendar.getInstance().get(Calendar.YEAR), 11, defaultValue.get(Calendar.YEAR));
            final LoopView loopMonth = DatePickerDialog.wheel(view, R.id.loop_month, 1, 12, defaultValue.get(Calendar.MONTH) + 1);
            // The day is capped to the month's length later, inside DatePickerDialog.selected.
            final LoopView loopDay = DatePickerDialog.wheel(view, R.id.loop_day, 1, 31, defaultValue.get(Calendar.DATE));
            // HOUR_OF_DAY runs 0 to 23, so a wheel starting at 0 has the hour itself as its index.
            final LoopView loopHour = DatePickerDialog.wheel(view, R.id.loop_hour, 0, 24, defaultValue.get(Calendar.HOUR_OF_DAY));
            final LoopView loopMin = DatePickerDialog.wheel(view, R.id.loop_min, 0, 60, defaultValue.get(Calendar.MINUTE));
            view.findViewById(R.id.tx_finish).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // selected carries the current time of day. The hour, minute and second set
                    // below replace it.
                    Calendar c = DatePickerDialog.selected(loopYear, loopMonth, loopDay);
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(loopHour.getCurrentItemValue()));
                    c.set(Calendar.MINUTE, Integer.parseInt(loopMin.getCurrentItemValue()));
                    // Without this line the seconds would keep the value from the
                    // Calendar.getInstance call inside selected.
                    c.set(Calendar.SECOND, 0);
                    callback.onDateTimeSelected(c);
                }
            });
            DatePickerDialog.bottom(dialog, view);
            return dialog;
        }
    }
}
