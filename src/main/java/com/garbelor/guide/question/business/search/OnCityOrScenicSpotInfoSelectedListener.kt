/*
 * Callback for a choice in the search list, either a city row or a scenic spot row, passed along
 * with the clicked view.
 */
package com.garbelor.guide.question.business.search

import android.view.View

import com.garbelor.guide.question.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.db.CityInfo

interface OnCityOrScenicSpotInfoSelectedListener {
    fun onCitySelected(v: View, cityInfo: CityInfo)
    fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo)
}
