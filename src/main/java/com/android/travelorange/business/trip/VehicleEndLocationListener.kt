/*
 * Handles a tap on a vehicle entry's destination by opening PropertyEditActivity for a result,
 * prefilled with the current destination text and limited to 50 characters.
 */
package com.android.travelorange.business.trip

import android.view.View

import com.android.travelorange.RequestCode
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.startActivityForResult

internal class VehicleEndLocationListener(
    private val anchorView: View,
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The action value joins the field name, the day's groupDate and this entry's index in
        // vehiclesOrScenicSpots with '#'; groupDate G and index 2 give endLocation#G#2.
        anchorView.startActivityForResult(
            PropertyEditActivity::class.java,
            RequestCode.PROPERTY_EDIT,
            arrayOf("title", "content", "maxLength", "action"),
            arrayOf(
                "设置目的地",
                holder.vEndLocation.text.toString(),
                50.toString(),
                "endLocation#${holder.adapter.tripDailyEntity.groupDate}#${holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.indexOf(holder.vi)}"
            )
        )
    }

}
