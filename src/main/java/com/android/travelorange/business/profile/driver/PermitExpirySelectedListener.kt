/*
 * Saves the date picked for the permit expiry into the activity's ci and shows it in the
 * vPermitTime label.
 */
package com.android.travelorange.business.profile.driver

import android.widget.TextView
import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R
import java.util.Calendar

class PermitExpirySelectedListener(private val outer: PermitExpiryClickListener)
    : DatePickerDialog.OnDateSelectedListener {
    override fun onDateSelected(c: Calendar) {
        // The value is stored through timeInSeconds in the field that PermitExpiryClickListener
        // reads back as the next default. The label shows it as four-digit year, month and day
        // joined by dashes.
        outer.activity.ci.drivingEndTime = c.timeInSeconds()
        outer.activity.findViewById<TextView>(R.id.vPermitTime).text = c.info("yyyy-MM-dd")
    }
}
