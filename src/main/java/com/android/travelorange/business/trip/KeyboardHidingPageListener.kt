/*
 * Hides the soft keyboard whenever the pager scrolls. Page selection and scroll-state changes do
 * nothing.
 */
package com.android.travelorange.business.trip

import android.support.v4.view.ViewPager
import com.android.travelorange.hideSoftKeyboard

class KeyboardHidingPageListener internal constructor(private val pager: ViewPager) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // This runs on every scroll callback, so the keyboard is hidden repeatedly during one
        // swipe.
        pager.hideSoftKeyboard()
    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
