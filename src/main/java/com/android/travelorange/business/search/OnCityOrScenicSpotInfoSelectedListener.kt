/*
 * Callbacks for picking either a city or a scenic spot, each receiving the clicked view.
 */
package com.android.travelorange.business.search

import android.view.View

import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo

interface OnCityOrScenicSpotInfoSelectedListener {

    fun onCitySelected(v: View, cityInfo: CityInfo)

    fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo)

}
