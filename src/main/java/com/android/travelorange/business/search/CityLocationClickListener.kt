/*
 * On tap, starts a location fix for the activity. It reuses the activity's location manager or
 * creates one, then registers the activity's callback and starts locating.
 */
package com.android.travelorange.business.search

import android.view.View

import com.android.travelorange.AMapLocationManager

class CityLocationClickListener(private val activity: SwitchCityActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.aMapLocationManager = (activity.aMapLocationManager ?: AMapLocationManager.newInstance()).apply {
            registerCallback(activity.locationCallback)
            resetLocationClientOption(true, true, 2000)
            startLocation()
        }
    }
}
