/*
 * Opens a date picker for the driving licence expiry when its view is clicked. The picked date is
 * handed to LicenceExpirySelectedListener.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.calendar
import com.android.travelorange.view.picker.DatePickerDialog

class LicenceExpiryClickListener(val activity: DriverAuditEditActivity)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        DatePickerDialog.Builder(activity).apply {
            // When ci.driveEndTime is null the picker keeps its own default. Otherwise the stored
            // value is turned into a Calendar and preselected.
            activity.ci.driveEndTime?.also { setDefaultValue(calendar(it)) }
            setTitle("请选择驾驶证有效期")
            setMaxYearOffset(50)
            setOnTimeSelectedListener(LicenceExpirySelectedListener(this@LicenceExpiryClickListener))
        }.create().show()
    }
}
