/*
 * Opens a time picker for a vehicle entry's start time, shows the chosen time as HH:mm and stores
 * it on the entry as a time on the trip day.
 */
package com.android.travelorange.business.trip

import android.view.View

import com.android.travelorange.info
import com.android.travelorange.timeInSeconds
import com.android.travelorange.view.picker.TimePickerDialog

import java.util.Calendar

internal class VehicleStartTimeListener(private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder) :
    View.OnClickListener {
    override fun onClick(it: View) {
        TimePickerDialog
            .Builder(holder.layStartTime.context)
            .setOnTimeSelectedListener { c ->
                holder.vStartTime.text = c.info("HH:mm")
                val currentDay = Calendar.getInstance().also {
                    // groupDate is in seconds, hence the * 1000; only the hour and minute come
                    // from the picker and seconds are zeroed, so picking 08:30 gives 08:30:00 on
                    // groupDate's day in the default time zone.
                    it.timeInMillis = holder.adapter.tripDailyEntity.groupDate * 1000
                    it.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY))
                    it.set(Calendar.MINUTE, c.get(Calendar.MINUTE))
                    it.set(Calendar.SECOND, 0)
                }
                // startTime comes from the combined calendar, so the picker's own date never
                // reaches the entry.
                holder.vi.startTime = currentDay.timeInSeconds()
            }
            .create()
            .show()
    }

}
