/*
 * Shows a menu on a trip entry with three actions: add a vehicle after it, add a scenic spot after
 * it, or delete it. Each action edits both the day's vehiclesOrScenicSpots list and the adapter's
 * dataList. The two lists stay aligned because model index i sits at adapter position
 * OFFSET_HEADER_FREE_STYLE + i, so any change to one list must be mirrored in the other.
 */
package com.android.travelorange.business.trip

import android.content.DialogInterface
import android.view.View

import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.view.SheetDialog

internal class VehicleMenuListener(
    private val anchorView: View,
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder
) : View.OnClickListener {
    /**
     * Every menu action first dismisses the dialog and logs its operation name under
     * main_common_create_trip_id, and only then touches the data.
     */
    override fun onClick(it: View) {
        SheetDialog
            .Builder(holder.vMenu.context)
            .addMenu("添加交通") { dialog, _ ->
                dialog.dismiss()
                anchorView.analyticsOnEvent(
                    "main_common_create_trip_id",
                    arrayOf("operating"), arrayOf("添加交通")
                )
                // The insert happens only when assertDataIntegrity("vehicles") returns true;
                // otherwise the tap ends after the analytics event.
                if (holder.adapter.tripDailyEntity.assertDataIntegrity("vehicles")) {
                    // The new entry goes right after this one, so currentIdx 2 puts it at model
                    // index 3.
                    val currentIdx = holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.indexOf(holder.vi)
                    val vehiclesInfo = VehicleEntity()
                    holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.add(currentIdx + 1, vehiclesInfo)

                    // The adapter row goes at OFFSET_HEADER_FREE_STYLE + currentIdx + 1, so an
                    // offset of 1 with currentIdx 2 gives position 4.
                    holder.adapter.dataList.add(
                        holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1,
                        TripCreateBasicLayout.TripTextCreateBasicAdapter.Item().also {
                            it.type = TripCreateBasicLayout.TripTextCreateBasicAdapter.Item.TYPE_VEHICLE
                            it.content = vehiclesInfo
                        }
                    )
                    // Only the single inserted row is notified, then the list scrolls so the new
                    // row comes into view.
                    holder.adapter.notifyItemInserted(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                    holder.adapter.recyclerView.smoothScrollToPosition(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                }
            }
            .addMenu("添加景点") { dialog, _ ->
                dialog.dismiss()
                anchorView.analyticsOnEvent(
                    "main_common_create_trip_id",
                    arrayOf("operating"), arrayOf("添加景点")
                )
                // Works the same way as adding a vehicle, but is checked against "scenicSpots" and
                // inserts a ScenicSpotEntity row of TYPE_SCENIC_SPOT.
                if (holder.adapter.tripDailyEntity.assertDataIntegrity("scenicSpots")) {
                    val currentIdx = holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.indexOf(holder.vi)
                    val scenicSpotsInfo = ScenicSpotEntity()
                    holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.add(currentIdx + 1, scenicSpotsInfo)
                    holder.adapter.dataList.add(
                        holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1,
                        TripCreateBasicLayout.TripTextCreateBasicAdapter.Item().also {
                            it.type = TripCreateBasicLayout.TripTextCreateBasicAdapter.Item.TYPE_SCENIC_SPOT
                            it.content = scenicSpotsInfo
                        }
                    )
                    holder.adapter.notifyItemInserted(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                    holder.adapter.recyclerView.smoothScrollToPosition(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                }
            }
            .addMenu("删除") { dialog, _ ->
                dialog.dismiss()
                anchorView.analyticsOnEvent(
                    "main_common_create_trip_id",
                    arrayOf("operating"), arrayOf("删除交通或景点")
                )
                // An entry is removed only while the day holds more than one, so a day never loses
                // its last entry.
                if (holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.size > 1) {
                    holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.remove(holder.vi)
                    // The row is found by identity on its content rather than by offset
                    // arithmetic.
                    val item = holder.adapter.dataList.firstOrNull { it.content === holder.vi }
                    // The position is read before the row is removed, so notifyItemRemoved
                    // receives the old position.
                    val currentIdx = holder.adapter.dataList.indexOf(item)
                    holder.adapter.dataList.remove(item)
                    holder.adapter.notifyItemRemoved(currentIdx)
                    return@addMenu
                }

                // The last entry of the day is kept and only emptied
                holder.vi.clear()
                // Rebinds this holder with its current item and position so the cleared fields
                // show as empty.
                holder.refresh(holder.item, holder.pos)
            }
            .create()
            .show()
    }

}
