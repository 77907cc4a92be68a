/*
 * Fills a 4-column grid with one page of emoticon images: up to six entries from EMOTS plus a
 * close entry. Each click reports the emoticon string and its position on the page through cb.
 */
package com.android.travelorange.business.community

import android.content.Context
import android.widget.GridLayout
import android.widget.ImageView
import com.android.travelorange.convertDpToPx

/**
 * 表情页：每页6个表情加一个关闭项
 */
class EmoticonLayout(context: Context) : GridLayout(context) {

    var cb: OnEmoticonClickListener? = null

    /**
     * Page 1 skips 6 names and takes the next 6, then appends close, giving positions 0 to 6 with
     * close at 6. With 18 names, page 3 would hold only close.
     */
    fun setPage(page: Int) {
        removeAllViews()
        columnCount = 4
        val size = convertDpToPx(48f)
        (EMOTS.drop(page * PAGE_SIZE).take(PAGE_SIZE) + EmoticonConverter.EMOT_CLOSE).forEachIndexed { pos, emot ->
            addView(ImageView(context).apply {
                setImageResource(EmoticonConverter.obtainResIdByName(emot))
                setOnClickListener { cb?.onEmoticonClick(it, emot, pos) }
            }, LayoutParams().apply { width = size; height = size })
        }
    }

    companion object {
        private const val PAGE_SIZE = 6
        private val EMOTS = listOf("baiy", "cy", "fd", "fn", "ka", "kl", "kuk", "kun", "lh",
                "ll", "qq", "se", "tuu", "wn", "xk", "xu", "yun", "zhem").map { "<emot:$it>" }
    }
}
