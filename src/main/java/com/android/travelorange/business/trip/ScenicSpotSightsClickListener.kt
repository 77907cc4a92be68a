/*
 * Opens an edit dialog over the holder's sights when clicked. On completion it replaces that list
 * with the dialog's result and redraws the holder's tags.
 */
package com.android.travelorange.business.trip

import android.view.View
import com.android.travelorange.view.TripTextCreateDetailScenicSpotEditDialog

// 子景点的编辑事件
internal class ScenicSpotSightsClickListener(
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder,
    private val itemView: View
) : View.OnClickListener {
    override fun onClick(it: View) {
        // No dialog opens when there are no sights to edit.
        if (holder.ssi.sights.isEmpty()) return
        TripTextCreateDetailScenicSpotEditDialog.Builder(itemView.context)
            .setData(holder.ssi.sights)
            .setListener(object : TripTextCreateDetailScenicSpotEditDialog.OnScenicSpotEditCompletedListener {
                override fun onCompleted(dialog: TripTextCreateDetailScenicSpotEditDialog,
                                         result: MutableList<ScenicSpotEntity.Data>) {
                    dialog.dismiss()
                    // Clearing and then adding keeps the same list object, so any holder of this
                    // reference sees the edited entries.
                    holder.ssi.sights.clear()
                    holder.ssi.sights.addAll(result)
                    holder.resetTagScenicSpots()
                }
            })
            .create()
            .show()
    }
}
