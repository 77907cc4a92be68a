/*
 * Opens a date picker for businessSafeEndTime on the activity's accessCi() object. The chosen date
 * is written back as seconds and shown as yyyy-MM-dd in vInsuranceTime2.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import android.widget.TextView
import com.android.travelorange.calendar
import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R
import java.util.Calendar

internal class DriverAuditInitialStep6Listener2(private val activity: DriverAuditActivity) :
    View.OnClickListener {
    override fun onClick(it: View) {
        val builder = DatePickerDialog.Builder(activity)

        // A date is preselected only if one was stored before; when the value is null the picker
        // opens at its own default.
        if (activity.accessCi().businessSafeEndTime != null) {
            builder.setDefaultValue(
                calendar(
                    activity.accessCi().businessSafeEndTime!!
                )
            )
        }

        builder.setTitle("请选择商业保单有效期")
        builder.setMaxYearOffset(50)

        builder.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
            override fun onDateSelected(calendar: Calendar) {
                // Stored in seconds. The same field is passed to calendar() on the next click, so
                // a reopened picker starts at the last chosen date.
                activity.accessCi().businessSafeEndTime = calendar.timeInSeconds()

                activity.findViewById<TextView>(R.id.vInsuranceTime2)
                    .text = calendar.info("yyyy-MM-dd")
            }
        })

        builder.create().show()
    }
}
