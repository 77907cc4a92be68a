/*
 * Keeps the activity's currIdx in step with the page the pager selects. It reads
 * vPager.currentItem instead of the position argument, and the other callbacks do nothing.
 */
package com.android.travelorange.business.search

import android.support.v4.view.ViewPager

class ViewPagerPageChangeListener(private val vPager: ViewPager, private val activity: SearchCityActivity) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        activity.currIdx = vPager.currentItem
    }
}
