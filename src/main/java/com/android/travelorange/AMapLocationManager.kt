/*
 * Wraps an AMap location client so that each successful fix is checked against the last stored
 * position. When the fix qualifies, the coordinates are cached in the companion, written to
 * preferences and uploaded. Separately, registered listeners receive the fix if it moved far
 * enough. The companion state is shared by every instance, so a fix handled by one instance
 * changes the upload and notify decisions of all of them. Options set with
 * resetLocationClientOption reach the client only on the next startLocation call.
 */
package com.android.travelorange

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.android.travelorange.api.apiEmptyObserver
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester

/**
 * Instances come only from newInstance; each owns its client, option and listener list.
 */
class AMapLocationManager private constructor() : AMapLocationListener {
    companion object {
        /**
         * A coordinate equal to 0.0 counts as not yet known.
         */
        private const val EMPTY_POINT = 0.0
        /**
         * Kept only in memory, so after a restart it is 0. Once lastLatLng has loaded stored
         * coordinates, the first qualifying check then takes the keep-alive branch.
         */
        private var lastUploadTimestamp: Long = 0
        private var lastLatitude: Double = EMPTY_POINT
        private var lastLongitude: Double = EMPTY_POINT
        private var lastCity: String = ""

        /**
         * Each coordinate is read from preferences only while it is still 0.0. With nothing
         * stored, the default "0" gives 0.0. Loading here also clears the first-location case in
         * the upload and notify checks.
         */
        fun lastLatLng(): LatLng {
            if (lastLatitude == EMPTY_POINT) {
                lastLatitude = spReadString("location", "lastLatitude", "0").toDouble()
            }
            if (lastLongitude == EMPTY_POINT) {
                lastLongitude = spReadString("location", "lastLongitude", "0").toDouble()
            }
            logd("AMapLocationManager lastLatLng [$lastLatitude,$lastLongitude]")
            return LatLng(lastLatitude, lastLongitude)
        }

        fun lastCity(): String {
            if (lastCity.isEmpty()) {
                lastCity = spReadString("location", "lastCity")
            }
            return lastCity
        }

        fun newInstance() = AMapLocationManager()
    }

    private var mLocationClient: AMapLocationClient? = null
    /**
     * Built once per instance; init fixes high-accuracy mode and rejects mock locations.
     */
    private val mLocationOption = AMapLocationClientOption()
    private val callbacks = mutableListOf<AMapLocationListener>()

    init {
        mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        mLocationOption.isMockEnable = false
    }

    /**
     * Only changes the held option; startLocation is what passes it to the client.
     */
    fun resetLocationClientOption(needAddress: Boolean, onceLocation: Boolean, intervalMillis: Int) {
        mLocationOption.isNeedAddress = needAddress
        mLocationOption.isOnceLocation = onceLocation
        mLocationOption.interval = intervalMillis.toLong()
    }

    /**
     * The client is created once and takes this object as its listener. The option is reapplied on
     * every call, but start runs only if the client is not already running.
     */
    fun startLocation() {
        loge("AMapLocationManager startLocation pull up")
        if (mLocationClient == null) {
            mLocationClient = AMapLocationClient(App.get())
            mLocationClient?.setLocationListener(this)
        }
        mLocationClient?.setLocationOption(mLocationOption)
        if (!mLocationClient!!.isStarted) {
            mLocationClient?.startLocation()
        }
    }

    override fun onLocationChanged(al: AMapLocation?) {
        if (al != null) {
            if (al.errorCode == 0) {
                // Computed first because the upload branch overwrites the stored position it
                // compares against.
                val needLocalNotify = isNeedLocalNotifyChangedPosition(al.latitude, al.longitude)
                if (isNeedToUploadPosition(al.latitude, al.longitude)) {
                    lastUploadTimestamp = System.currentTimeMillis()
                    lastLatitude = al.latitude
                    lastLongitude = al.longitude
                    lastCity = al.city

                    spWrite("location", "lastLatitude", lastLatitude)
                    spWrite("location", "lastLongitude", lastLongitude)

                    // The memory copy takes even an empty city, but preferences keep the earlier
                    // non-empty one, which lastCity() reloads while memory is empty.
                    if (!al.city.isNullOrEmpty()) {
                        spWrite("location", "lastCity", lastCity)
                    }

                    logd("AMapLocationManager onLocationChanged [$lastLatitude,$lastLongitude]")
                    // The response is ignored through an empty observer.
                    requestUploadPosition(lastLatitude, lastLongitude)
                }

                // Evaluated before the upload branch, so it measures from the position stored
                // before this fix.
                if (needLocalNotify) {
                    callbacks.forEach { it.onLocationChanged(al) }
                }
            } else {
                loge("AMapLocationManager onLocationChanged Error\nErrCode:${al.errorCode}, errInfo:${al.errorInfo}")
            }
        }
    }

    /**
     * 注册监听器<br/>
     * 此监听器的回调仅供不包含定时上报位置到后台的那部分需求
     */
    fun registerCallback(cb: AMapLocationListener) {
        // Duplicates are skipped, so a listener receives each fix once.
        if (!callbacks.contains(cb)) {
            callbacks.add(cb)
        }
    }

    /**
     * 解除监听器的注册
     */
    fun unregisterCallback(cb: AMapLocationListener) {
        if (callbacks.contains(cb)) {
            callbacks.remove(cb)
        }
    }

    /**
     * 停止定位和释放资源
     */
    fun stopLocationAndRelease() {
        logd("AMapLocationManager stopLocationAndRelease")
        // Listeners are cleared only when a client exists; calling this before startLocation
        // leaves them registered.
        if (mLocationClient != null) {
            mLocationClient?.stopLocation()
            mLocationClient?.onDestroy()
            mLocationClient = null
            callbacks.clear()
        }
    }

    /**
     * 此方法默认是用在持续定位场景下<br/>
     * 根据当前经纬度和上次上传经纬度的距离判断是否需要上传位置到后台
     * @param currentLat 当前维度
     * @param currentLon 当前经度
     * @return true需要上报位置到后台，否则在规定范围内的移动不做任何处理
     */
    private fun isNeedToUploadPosition(currentLat: Double, currentLon: Double) =
        if (lastLatitude == EMPTY_POINT && lastLongitude == EMPTY_POINT) {//第一次需要上报位置到后台
            logd("isNeedToUploadPosition initial first location")
            true
        } else if (mLocationOption.isOnceLocation) {//单次定位，即实时定位
            logd("isNeedToUploadPosition single location mode")
            true
        } else {//判断是否长时间无上传位置
            val constReportIntervalTime =
                spReadInt("location", "constReportIntervalTime", 20)

            // The stored interval is in seconds: with the default 20, a last upload 25 s ago
            // (25000 ≥ 20000 ms) uploads regardless of distance.
            if (System.currentTimeMillis() - lastUploadTimestamp >= constReportIntervalTime * 1000) {//变相心跳
                logd("isNeedToUploadPosition keep alive (${(System.currentTimeMillis() - lastUploadTimestamp) / 1000})")
                true
            } else {
                val lastPoint = LatLng(lastLatitude, lastLongitude)
                val currentPoint = LatLng(currentLat, currentLon)

                val constReportDistance = spReadInt("location", "constReportDistance", 10)
                val distance = AMapUtils.calculateLineDistance(lastPoint, currentPoint)
                logd("isNeedToUploadPosition [$constReportDistance]已移动距离 $distance")
                // With the default 10 m threshold, a 12.3 m move uploads, while an 8 m move does
                // not.
                constReportDistance <= distance
            }
        }

    /**
     * 此方法默认是用在单次定位场景下<br/>
     * 根据当前经纬度和上次上传经纬度的距离判断是否需要本地通知位置已发生改变
     * @param currentLat 当前维度
     * @param currentLon 当前经度
     * @return true需要本地回调以通知位置发生变化，否则在规定范围内的移动不做任何处理
     */
    private fun isNeedLocalNotifyChangedPosition(currentLat: Double, currentLon: Double) =
        if (lastLatitude == EMPTY_POINT && lastLongitude == EMPTY_POINT) {
            logd("isNeedLocalNotifyChangedPosition initial first location")
            true
        } else if (mLocationOption.isOnceLocation) {//单次定位，即实时定位
            logd("isNeedLocalNotifyChangedPosition single location mode")
            true
        } else {
            val lastPoint = LatLng(lastLatitude, lastLongitude)
            val currentPoint = LatLng(currentLat, currentLon)

            // The fixed 5 m threshold is measured from the last uploaded position. For example, a
            // 6 m move notifies listeners but leaves that base unchanged.
            val constReportDistance = 5
            val distance = AMapUtils.calculateLineDistance(lastPoint, currentPoint)
            logd("isNeedLocalNotifyChangedPosition [$constReportDistance]已移动距离 $distance")
            constReportDistance <= distance
        }

    private fun requestUploadPosition(currentLat: Double, currentLon: Double) {
        // Sent as a two-element JSON list, latitude first.
        requester().uploadPosition(toJson(listOf(currentLat, currentLon)))
            .requestSchedulers()
            .subscribe(apiEmptyObserver())
    }
}
