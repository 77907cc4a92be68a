/*
 * Copies the id of the vehicle picked in the selection layout into the holder's entry as
 * vehicleId; the view and position are ignored.
 */
package com.android.travelorange.business.trip

import android.view.View

import com.android.travelorange.api.resp.VehicleInfo

class VehicleSelectedListener(private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder) :
    TripCreateBasicVehicleSelectLayout.OnVehicleSelectedListener {
    override fun onVehicleSelected(view: View, vehicleInfo: VehicleInfo, position: Int) {
        holder.vi.vehicleId = vehicleInfo.id
    }
}
