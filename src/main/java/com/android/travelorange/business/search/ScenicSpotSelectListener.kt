/*
 * Reacts to scenic-spot picks in the search list and ignores city picks.
 */
package com.android.travelorange.business.search

import android.view.View

import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo

class ScenicSpotSelectListener(
    private val adapter: SearchScenicSpotListActivity.ScenicSpotListAdapter,
    private val activity: SearchScenicSpotListActivity
) : OnCityOrScenicSpotInfoSelectedListener {
    override fun onCitySelected(v: View, cityInfo: CityInfo) {

    }

    override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
        // Single-select: the pick takes the activity's belongCity name and is returned at once as
        // a one-item result.
        if (!adapter.multi) {
            scenicSpot.cityName = activity.belongCity.name
            activity.setResultAndFinish(listOf(scenicSpot))
        } else {
            // Multi-select: this checks the activity's own adapter, not the constructor's. While
            // its selectedList is empty the input field shows; otherwise the submit button
            // replaces it.
            if (activity.scenicSpotListAdapter.selectedList.isEmpty()) {
                activity.vInput.visibility = View.VISIBLE
                activity.vSubmit.visibility = View.GONE
            } else {
                activity.vInput.visibility = View.GONE
                activity.vSubmit.visibility = View.VISIBLE
            }
        }
    }

}
