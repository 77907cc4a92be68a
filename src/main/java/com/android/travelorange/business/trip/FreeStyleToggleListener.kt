/*
 * Toggles free-style mode. Switching on moves every row except the free-style row into
 * hiddenItemList, switching off appends those rows back, and isFreeStyle records the mode as 1 or
 * 0.
 */
package com.android.travelorange.business.trip

import android.view.View

/**
 * 切换自由行：隐藏或恢复其余条目
 */
class FreeStyleToggleListener(private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.FreeViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!holder.vSwitch.isOpened) {
            holder.adapter.dataList.addAll(holder.adapter.hiddenItemList)
            // Restored rows take the tail of the list. For example, a list that grows to 5 rows by
            // adding 4 notifies an insert starting at position 1.
            holder.adapter.notifyItemRangeInserted(holder.adapter.dataList.size - holder.adapter.hiddenItemList.size, holder.adapter.hiddenItemList.size)
            holder.data.isFreeStyle = 0
        } else {
            holder.adapter.dataList.remove(holder.adapter.free)
            holder.adapter.hiddenItemList.clear()
            holder.adapter.hiddenItemList.addAll(holder.adapter.dataList)
            val changedSize = holder.adapter.dataList.size
            holder.adapter.dataList.clear()
            holder.adapter.dataList.add(holder.adapter.free)
            // Only the free row is left at position 0, so the removed range starts at position 1
            // and spans the previous size.
            holder.adapter.notifyItemRangeRemoved(holder.adapter.dataList.size, changedSize)
            holder.data.isFreeStyle = 1
        }
    }
}
