/*
 * Shows a bottom-sheet menu for one vehicle or scenic-spot row, with actions to insert a new
 * vehicle after it, insert a new scenic spot after it, or delete it. Each insertion updates both
 * tripDailyEntity.vehiclesOrScenicSpots and the adapter's dataList. The dataList positions sit
 * OFFSET_HEADER_FREE_STYLE rows after the entity indexes. After inserting, the menu notifies the
 * adapter and scrolls to the new row.
 */
package com.android.travelorange.business.trip

import android.content.DialogInterface
import android.view.View
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.view.SheetDialog

/**
 * 三点竖排功能菜单
 */
class ScenicSpotMenuListener(val view:View,private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {

        SheetDialog.Builder(holder.vMenu.context)
                .addMenu("添加交通", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    analyticsOnEvent(view,"main_common_create_trip_id", arrayOf("operating"), arrayOf("添加交通"))
                    // A new vehicle is added only when assertDataIntegrity("vehicles") returns
                    // true.
                    if (holder.adapter.tripDailyEntity.assertDataIntegrity("vehicles")) {
                        with(holder.adapter.tripDailyEntity) {
                            val currentIdx = vehiclesOrScenicSpots.indexOf(holder.ssi)
                            val vehiclesInfo = VehicleEntity()
                            // Inserting right after the current entry keeps the entity list and
                            // dataList in the same relative order.
                            vehiclesOrScenicSpots.add(currentIdx + 1, vehiclesInfo)

                            // The adapter position is the entity index plus the header offset. For
                            // example, an offset of 2 and a current index of 0 give entity index 1
                            // and position 3.
                            holder.adapter.dataList.add(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1,
                                    TripCreateBasicLayout.TripTextCreateBasicAdapter.Item().apply {
                                        this.type = TripCreateBasicLayout.TripTextCreateBasicAdapter.Item.TYPE_VEHICLE
                                        content = vehiclesInfo
                                    })
                            holder.adapter.notifyItemInserted(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                            holder.adapter.recyclerView.smoothScrollToPosition(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                        }
                    }
                })
                .addMenu("添加景点", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    analyticsOnEvent(view,"main_common_create_trip_id", arrayOf("operating"), arrayOf("添加景点"))
                    // Follows the same flow as adding a vehicle, but the check uses "scenicSpots"
                    // and the new row is TYPE_SCENIC_SPOT.
                    if (holder.adapter.tripDailyEntity.assertDataIntegrity("scenicSpots")) {
                        with(holder.adapter.tripDailyEntity) {
                            val currentIdx = vehiclesOrScenicSpots.indexOf(holder.ssi)
                            val scenicSpotsInfo = ScenicSpotEntity()
                            vehiclesOrScenicSpots.add(currentIdx + 1, scenicSpotsInfo)

                            holder.adapter.dataList.add(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1,
                                    TripCreateBasicLayout.TripTextCreateBasicAdapter.Item().apply {
                                        this.type = TripCreateBasicLayout.TripTextCreateBasicAdapter.Item.TYPE_SCENIC_SPOT
                                        content = scenicSpotsInfo
                                    })
                            holder.adapter.notifyItemInserted(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                            holder.adapter.recyclerView.smoothScrollToPosition(holder.adapter.OFFSET_HEADER_FREE_STYLE + currentIdx + 1)
                        }
                    }
                })
                .addMenu("删除", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    analyticsOnEvent(view,"main_common_create_trip_id", arrayOf("operating"), arrayOf("删除交通或景点"))
                    // Deletion is allowed only while more than one entry exists, so the day never
                    // loses its last entry.
                    if (holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.size > 1) {
                        holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.remove(holder.ssi)
                        // The row is matched by identity with holder.ssi, so a separate entry that
                        // is merely equal is not picked.
                        val item = holder.adapter.dataList.firstOrNull { holder.ssi === it.content }
                        val currentIdx = holder.adapter.dataList.indexOf(item)
                        holder.adapter.dataList.remove(item)
                        // dataList 下标即列表位置，已包含头部偏移
                        if (currentIdx >= 0) holder.adapter.notifyItemRemoved(currentIdx)
                    } else {
                        // The only remaining entry is cleared in place and its row redrawn,
                        // instead of being removed.
                        holder.run {
                            ssi.clear()
                            refresh(item, pos)
                        }
                    }
                })
                .create()
                .show()
    }
}
