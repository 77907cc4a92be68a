/*
 * Writes the picked date into ci.drivingEndTime and shows it in the vPermitTime text view,
 * formatted as year-month-day.
 */
package com.android.travelorange.business.profile.driver

import android.widget.TextView
import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R
import java.util.Calendar

/**
 * 时间选择后，填到视图上
 */
internal class PermitEndTimeSelected(private val outer: PermitEndTimeClick) : DatePickerDialog.OnDateSelectedListener {
    override fun onDateSelected(c: Calendar) {
        // The value is stored through timeInSeconds, and PermitEndTimeClick passes this same field
        // to calendar() to pre-fill the picker on the next open.
        outer.outer.ci.drivingEndTime = c.timeInSeconds()
        (outer.outer.findViewById(R.id.vPermitTime) as TextView)
            .text = c.info("yyyy-MM-dd")
    }
}
