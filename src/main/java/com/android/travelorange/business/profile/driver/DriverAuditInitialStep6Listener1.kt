/*
 * Opens a date picker for forceSafeEndTime on the activity's accessCi() object. The chosen date is
 * written back as seconds and shown as yyyy-MM-dd in vInsuranceTime1.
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

internal class DriverAuditInitialStep6Listener1(private val activity: DriverAuditActivity) :
    View.OnClickListener {

    override fun onClick(it: View) {
        val builder = DatePickerDialog.Builder(activity)

        // A date is preselected only if one was stored before; when the value is null the picker
        // opens at its own default.
        if (activity.accessCi().forceSafeEndTime != null) {
            builder.setDefaultValue(
                calendar(
                    activity.accessCi().forceSafeEndTime!!
                )
            )
        }

        builder.setTitle("请选择强制保单有效期")
        builder.setMaxYearOffset(50)

        builder.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
            override fun onDateSelected(calendar: Calendar) {
                // Stored in seconds. The same field is passed to calendar() when the picker
                // reopens, so the last choice becomes the new default.
                activity.accessCi().forceSafeEndTime = calendar.timeInSeconds()

                activity.findViewById<TextView>(R.id.vInsuranceTime1)
                    .text = calendar.info("yyyy-MM-dd")
            }
        })

        builder.create().show()
    }
}
