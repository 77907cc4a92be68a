/*
 * Gives the pager one TripCreateFragment per entry of activity.list, and titles each page from the
 * entry's idx.
 */
package com.android.travelorange.business.trip

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class TripDayPagerAdapter(fm: FragmentManager, private val activity: TripCreateActivity)
    : FragmentPagerAdapter(fm) {

    /**
     * idx counts from zero, so idx 0 shows "第1天" and idx 2 shows "第3天".
     */
    override fun getPageTitle(position: Int): CharSequence = activity.list[position].let {
        "第${it.idx + 1}天"
    }

    override fun getCount(): Int {
        return activity.list.size
    }

    override fun getItem(position: Int): Fragment {
        // FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
        // position yet, so each fragment gets only its index.
        return TripCreateActivity.TripCreateFragment.newInstance(position)
    }
}
