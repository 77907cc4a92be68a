/*
 * Passes a tap on a popup time item to the adapter's callback, if one is set.
 */
package com.android.travelorange.business.trip

import android.view.View

/**
 * popup弹窗的item的点击监听器
 */
private class PopupTimeItemClickListener(
    private val holder: TripCreateActivity.TripCreatePopupTimeAdapter.ViewHolder,
    private val itemView: View
) : View.OnClickListener {
    override fun onClick(it: View) {
        // The label is "position:" followed by pos, so pos 2 gives "position:2".
        holder.adapter.cb?.onItemClick(itemView, "position:${holder.pos}", holder.pos)
    }
}
