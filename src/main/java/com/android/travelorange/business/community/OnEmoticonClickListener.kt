/*
 * Passes the clicked view, the emoticon string and its position.
 */
package com.android.travelorange.business.community

import android.view.View

/**
 * 表情适配器item点击监听
 */
interface OnEmoticonClickListener {

    fun onEmoticonClick(view: View, emot: String, pos: Int)
}
