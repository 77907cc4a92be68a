/*
 * Opens a date-time picker preset to ten minutes from the moment of the tap, so the preset is
 * worked out again on every tap. A selection stores the Calendar as the activity's gatherTime and
 * shows it in vGatherTime as yyyy-MM-dd HH:mm. gatherTime changes only when a value is selected.
 */
package com.android.travelorange.business.group

import android.view.View
import android.widget.TextView
import com.android.travelorange.info
import com.android.travelorange.view.picker.DateTimePickerDialog
import com.garbelor.guide.question.R
import java.util.Calendar

class CreateGatherTimeClickListener(private val activity: GroupCreateActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        DateTimePickerDialog.Builder(activity)
                .setDefaultValue(Calendar.getInstance().apply { add(Calendar.MINUTE, 10) })
                .setOnDateTimeSelectedListener(object : DateTimePickerDialog.OnDateTimeSelectedListener {
                    override fun onDateTimeSelected(result: Calendar) {
                        activity.gatherTime = result
                        activity.findViewById<TextView>(R.id.vGatherTime).text = info(result, "yyyy-MM-dd HH:mm")
                    }
                })
                .create()
                .show()
    }
}
