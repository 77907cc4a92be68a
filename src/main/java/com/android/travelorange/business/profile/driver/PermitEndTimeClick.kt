/*
 * Opens a date picker for the permit end date on DriverAuditActivity and passes the chosen date to
 * PermitEndTimeSelected. The picker is pre-filled from ci.drivingEndTime when that value is set.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.calendar
import com.android.travelorange.view.picker.DatePickerDialog

/**
 * 行驶证有效期
 * 点击选择截止日期
 * @see [com.garbelor.guide.question.R.id.vPermitTime]
 */
internal class PermitEndTimeClick(val outer: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(it: View?) {
        val builder = DatePickerDialog.Builder(outer)
        // When no end time is stored yet, no default is set here and the picker opens with its own
        // initial value.
        if (outer.ci.drivingEndTime != null) {
            builder.setDefaultValue(calendar(outer.ci.drivingEndTime!!))
        }
        builder.setTitle("请选择行驶证有效期")
        builder.setMaxYearOffset(50)
        // The listener receives this click object so the chosen date can reach the activity and
        // its ci record.
        builder.setOnTimeSelectedListener(PermitEndTimeSelected(this))
        builder
            .create()
            .show()
    }
}
