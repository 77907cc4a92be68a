/*
 * Builds a date-time dialog shown over the top activity. When a time is picked, its hour and
 * minute are rounded down to the configured steps and the result is passed to the listener.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.view.picker.DateTimePickerDialog
import java.util.Calendar

object TripDateTimePicker {

    interface TripDateTimePickerListener {
        fun onTripDateTime(time: Long)
    }

    class Builder {
        private var hourInterval = 1
        private var minuteInterval = 1
        /**
         * A value of 0 makes the dialog start at the current time.
         */
        private var init = 0L
        private var listener: TripDateTimePickerListener? = null

        fun interval(hour: Int, minute: Int) = apply { hourInterval = hour; minuteInterval = minute }

        fun init(time: Long) = apply { init = time }

        fun listener(l: TripDateTimePickerListener) = apply { listener = l }

        fun show() = DateTimePickerDialog.Builder(ActivityCollector.obtainTop())
                .setDefaultValue(Calendar.getInstance().apply { if (init != 0L) timeInMillis = init })
                .setOnDateTimeSelectedListener { c ->
                    c.set(Calendar.HOUR_OF_DAY, c[Calendar.HOUR_OF_DAY] / hourInterval * hourInterval)
                    // The minute is rounded down to a multiple of the step. For example, with step
                    // 15, minute 47 gives 47 / 15 * 15 = 45. Seconds are left unchanged.
                    c.set(Calendar.MINUTE, c[Calendar.MINUTE] / minuteInterval * minuteInterval)
                    listener?.onTripDateTime(c.timeInMillis)
                }
                .create()
                .show()
    }
}
