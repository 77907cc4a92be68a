/*
 * Reads the search box and ignores an empty keyword. For any other keyword it hides the keyboard
 * and picks one of two requests according to the activity's scenic-spot mode. On success it fills
 * the result adapter and makes the list visible. The result RecyclerView must already hold a
 * SearchCityAndScenicSpotResultAdapter, and the activity must be a SearchCityActivity or a
 * SwitchCityActivity, or the casts throw.
 */
package com.android.travelorange.business.search

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText

import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityAndScenicSpotInfo
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.hideSoftKeyboard
import com.garbelor.guide.question.R

/**
 * The search button of [SearchCityActivity] and [SwitchCityActivity]: searches the typed keyword
 * (cities, plus scenic spots in scenic-spot mode) and shows the result list.
 */
class SubmitClickListener(private val activity: BaseActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Trimming makes a keyword of only spaces count as empty, so no request is sent for it.
        val key = activity.findViewById<EditText>(R.id.vSearchInput).text.toString().trim()
        if (key.isEmpty()) return
        v.hideSoftKeyboard()
        val vSearchResult = activity.findViewById<RecyclerView>(R.id.vSearchResult)
        val adapter = vSearchResult.adapter as SearchCityAndScenicSpotResultAdapter
        // A SearchCityActivity is tried first; any other activity is cast to SwitchCityActivity.
        val scenicSpotMode = (activity as? SearchCityActivity)?.isScenicSpotMode ?: (activity as SwitchCityActivity).isScenicSpotMode
        if (scenicSpotMode) {
            activity.requester().queryCityAndScenicSpotListByKeyword(key)
                    .requestSchedulers()
                    .attach(activity)
                    .subscribe(object : SimpleObserver<CityAndScenicSpotInfo, CityAndScenicSpotInfo>() {
                        override fun onSuccess(entity: CityAndScenicSpotInfo) {
                            // set() replaces the earlier results rather than appending to them.
                            adapter.set(entity.cityList, entity.sightsList)
                            vSearchResult.visibility = View.VISIBLE
                        }
                    }.ui(ReqUi().loading(activity.layTitle?.vLoadingT)))
        } else {
            activity.requester().queryCityListByKeyword(key)
                    .requestSchedulers()
                    .attach(activity)
                    .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                        override fun onSuccess(entity: CityInfo) {
                            // City-only mode passes no spots, so the list holds cities only.
                            adapter.set(entity.cityList, emptyList())
                            vSearchResult.visibility = View.VISIBLE
                        }
                    }.ui(ReqUi().loading(activity.layTitle?.vLoadingT)))
        }
    }
}
