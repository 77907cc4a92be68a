/*
 * Opens a date picker for the permit expiry when its view is clicked. The picked date is handed to
 * PermitExpirySelectedListener.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.calendar
import com.android.travelorange.view.picker.DatePickerDialog

class PermitExpiryClickListener(val activity: DriverAuditEditActivity)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        DatePickerDialog.Builder(activity).apply {
            // The permit reads ci.drivingEndTime, while the licence picker reads ci.driveEndTime.
            // If the value is null, no default is set.
            activity.ci.drivingEndTime?.also { setDefaultValue(calendar(it)) }
            setTitle("请选择行驶证有效期")
            setMaxYearOffset(50)
            setOnTimeSelectedListener(PermitExpirySelectedListener(this@PermitExpiryClickListener))
        }.create().show()
    }
}
