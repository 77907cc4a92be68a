/*
 * Opens a date-time picker when the bound view is tapped. The choice goes to a
 * GatherTimeSelectedListener built on this listener, which holds the owning GroupEditActivity.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.view.picker.DateTimePickerDialog
import java.util.Calendar

class GatherTimeClickListener(val outer: GroupEditActivity) : View.OnClickListener {
    override fun onClick(it: View) {
        DateTimePickerDialog.Builder(outer)
                .setDefaultValue(Calendar.getInstance().apply {
                    // The preset is ten minutes after the tap.
                    add(Calendar.MINUTE, 10)
                })
                .setOnDateTimeSelectedListener(GatherTimeSelectedListener(this))
                .create()
                .show()
    }
}
