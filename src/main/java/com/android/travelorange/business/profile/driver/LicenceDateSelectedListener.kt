/*
 * Writes the date chosen in the licence picker back to the activity.
 */
package com.android.travelorange.business.profile.driver

import android.widget.TextView

import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R

import java.util.Calendar

class LicenceDateSelectedListener(private val owner: LicenceDatePickerClickListener) : DatePickerDialog.OnDateSelectedListener {

    override fun onDateSelected(c: Calendar) {
        // The saved value lives in ci.driveEndTime as seconds; the picker reads it back to preset
        // itself when reopened.
        owner.activity.ci.driveEndTime = c.timeInSeconds()
        // The label only displays the date, formatted as yyyy-MM-dd.
        owner.activity.findViewById<TextView>(R.id.vLicenceTime).text = c.info("yyyy-MM-dd")
    }
}
