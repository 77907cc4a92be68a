/*
 * Opens the date picker for the driving-licence validity, preset from ci.driveEndTime, and hands
 * the chosen date to LicenceDateSelectedListener.
 */
package com.android.travelorange.business.profile.driver

import android.view.View

import com.android.travelorange.calendar
import com.android.travelorange.view.picker.DatePickerDialog

class LicenceDatePickerClickListener(val activity: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        DatePickerDialog.Builder(activity).apply {
            // When driveEndTime is null, no default is set and the picker shows its own initial
            // date.
            activity.ci.driveEndTime?.let {
                setDefaultValue(it.calendar())
            }
            setTitle("请选择驾驶证有效期")
            setMaxYearOffset(50)
            // The selected listener keeps this click listener so it can reach the activity.
            setOnTimeSelectedListener(LicenceDateSelectedListener(this@LicenceDatePickerClickListener))
        }.create().show()
    }
}
