/*
 * Builds a horizontal strip of numbered 40dp cells, one per ContentInfo and labelled from 1. A
 * click reports the item and its index to cb, and scrollToItem colours the selected cell and
 * scrolls it into view.
 */
package com.android.travelorange.business.community

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.convertDpToPx

/**
 * 选集：横向的集数条，当前集选中
 */
class HorizontalNumLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    private val layContainer = LinearLayout(context)
    private var cb: OnContentInfoClickListener? = null

    init {
        isHorizontalScrollBarEnabled = false
        addView(layContainer)
    }

    /**
     * The listener reads cb when a click happens, so it can be set before or after set.
     */
    fun setCb(cb: OnContentInfoClickListener) {
        this.cb = cb
    }

    fun set(dataList: List<ContentInfo>, selectedIdx: Int) {
        layContainer.removeAllViews()
        val size = convertDpToPx(40f)
        dataList.forEachIndexed { position, ci ->
            layContainer.addView(TextView(context).apply {
                text = "${position + 1}"
                gravity = Gravity.CENTER
                setOnClickListener { cb?.onContentInfoClick(it, ci, position) }
            }, LinearLayout.LayoutParams(size, size))
        }
        scrollToItem(selectedIdx)
    }

    fun scrollToItem(idx: Int) {
        // The cell at idx gets the first colour and every other cell gets the second.
        for (i in 0 until layContainer.childCount) (layContainer.getChildAt(i) as TextView).setTextColor(if (i == idx) 0xFFFFB100.toInt() else 0xFF1F1F1F.toInt())
        // post defers the scroll until after layout so that left is measured. getChildAt returns
        // null for an out-of-range idx, and then nothing scrolls.
        layContainer.getChildAt(idx)?.let { post { smoothScrollTo(it.left, 0) } }
    }

    interface OnContentInfoClickListener {
        fun onContentInfoClick(view: View, ci: ContentInfo, position: Int)
    }
}
