/*
 * Takes the date picked in a DatePickerDialog and stores it on parent.parent twice, once as data
 * and once as visible text.
 */
package com.android.travelorange.business.profile.driver

import android.widget.TextView

import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R

import java.util.Calendar

class LicenceTimeSelectedListener(private val parent: LicenceTimeClickListener) : DatePickerDialog.OnDateSelectedListener {

    override fun onDateSelected(c: Calendar) {
        // The value is stored in seconds, and the label below shows the same date as yyyy-MM-dd.
        parent.parent.ci.driveEndTime = timeInSeconds(c)
        parent.parent.findViewById<TextView>(R.id.vLicenceTime).text = info(c, "yyyy-MM-dd")
    }
}
