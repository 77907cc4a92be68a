/*
 * Hides the soft keyboard on any touch of the results. It returns false, so scrolling and taps
 * still reach the view.
 */
package com.android.travelorange.business.search

import android.view.MotionEvent
import android.view.View

import com.android.travelorange.hideSoftKeyboard

class SearchResultTouchListener(private val view: View) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        view.hideSoftKeyboard()
        return false
    }
}
