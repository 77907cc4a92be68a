/*
 * Hides the soft keyboard whenever the list is touched.
 */
package com.android.travelorange.business.trip

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.android.travelorange.hideSoftKeyboard

/**
 * 触摸列表时收起软键盘
 */
class HideKeyboardOnTouchListener(private val recyclerView: RecyclerView) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        recyclerView.hideSoftKeyboard()
        // Returning false leaves the touch unconsumed, so the list still receives it and can
        // scroll.
        return false
    }
}
