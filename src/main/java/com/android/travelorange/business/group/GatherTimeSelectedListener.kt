/*
 * Stores the date and time picked in the dialog on the owning screen and shows it in the gather
 * time field.
 */
package com.android.travelorange.business.group

import android.widget.TextView
import com.android.travelorange.info
import com.garbelor.guide.question.R
import com.android.travelorange.view.picker.DateTimePickerDialog
import java.util.Calendar

class GatherTimeSelectedListener(private val outer: GatherTimeClickListener) :
        DateTimePickerDialog.OnDateTimeSelectedListener {
    override fun onDateTimeSelected(result: Calendar) {
        outer.outer.gatherTime = result
        // The text uses a 24-hour year-month-day hour:minute pattern, so seconds are left out of
        // the display but kept in the stored Calendar.
        outer.outer.findViewById<TextView>(R.id.vGatherTime).text = result.info("yyyy-MM-dd HH:mm")
    }
}
