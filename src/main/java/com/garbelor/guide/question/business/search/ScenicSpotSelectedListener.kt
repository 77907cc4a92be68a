/*
 * Handles a scenic spot pick in the search list: single-select returns that spot at once, while
 * multi-select only toggles the bottom controls; city picks do nothing.
 */
package com.garbelor.guide.question.business.search

import android.view.View

import com.garbelor.guide.question.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.db.CityInfo

class ScenicSpotSelectedListener(
        private val adapter: SearchScenicSpotListActivity.ScenicSpotListAdapter,
        private val activity: SearchScenicSpotListActivity
) : OnCityOrScenicSpotInfoSelectedListener {

    override fun onCitySelected(v: View, cityInfo: CityInfo) {

    }

    override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
        if (!adapter.multi) {
            // 单选
            scenicSpot.cityName = activity.belongCity.name
            activity.setResultAndFinish(listOf(scenicSpot))
        } else {
            // 多选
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
