/*
 * Lets the user pick a scenic spot's start time. The picked hour and minute are shown as HH:mm and
 * merged with the day's date into a start timestamp stored in seconds.
 */
package com.android.travelorange.business.trip

import android.view.View
import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.TimePickerDialog
import java.util.Calendar

internal class ScenicSpotStartTimeClickListener(
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder
) : View.OnClickListener {
    override fun onClick(it: View) {
        TimePickerDialog.Builder(holder.layStartTime.context)
            .setOnTimeSelectedListener(object : TimePickerDialog.OnTimeSelectedListener {
                override fun onTimeSelected(c: Calendar) {
                    holder.vStartTime.text = info(c, "HH:mm")
                    val calendar = Calendar.getInstance().apply {
                        // groupDate is treated as seconds, hence the multiplication by 1000. Only
                        // hour and minute come from the picker and seconds are zeroed, so picking
                        // 09:30 gives that day at 09:30:00.
                        timeInMillis = getTripDailyEntity(holder.adapter).groupDate * 1000
                        set(Calendar.HOUR_OF_DAY, c[Calendar.HOUR_OF_DAY])
                        set(Calendar.MINUTE, c[Calendar.MINUTE])
                        set(Calendar.SECOND, 0)
                    }
                    holder.ssi.startTime = calendar.timeInSeconds()
                }
            })
            .create()
            .show()
    }
}
