/*
 * Opens city search in multi-select scenic-spot mode for the tapped row, using RequestCode.AREA as
 * the request code.
 */
package com.android.travelorange.business.trip

import android.view.View
import com.android.travelorange.RequestCode
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.startActivityForResult

/**
 * 景点搜索
 */
class ScenicSpotSearchListener(val view:View,private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        // The action value packs four '#'-separated fields: the literal scenicSpots, the day's
        // groupDate, this entry's index in vehiclesOrScenicSpots, and calcMinCustomId().
        view.startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA,
                arrayOf("isScenicSpotMode", "multi", "action"),
                arrayOf(true.toString(), true.toString(),
                        "scenicSpots#${holder.adapter.tripDailyEntity.groupDate}#${holder.adapter.tripDailyEntity.vehiclesOrScenicSpots.indexOf(holder.ssi)}#${holder.calcMinCustomId()}"))
    }
}
