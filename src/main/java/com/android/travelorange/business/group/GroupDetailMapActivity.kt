/*
 * Shows a destination, read from the launching Intent's "addressTitle", "lat" and "lng" extras, on
 * an AMap map view, and also the device's own position once coarse location permission is granted.
 * mapCameraInit redraws the markers and camera from scratch. It runs once at the end of onCreate
 * and again on every location update delivered to onLocationChanged. Location tracking belongs to
 * the AMapLocationManager created in the permission callback and is released in onDestroy, while
 * each matching Activity lifecycle callback is forwarded to the MapView.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.os.Bundle

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.maps2d.model.MarkerOptions
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.BaseActivity
import com.android.travelorange.isEmpty
import com.android.travelorange.requestPermissions
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.group_detail_map_activity.*

class GroupDetailMapActivity : BaseActivity(), AMapLocationListener {

    private lateinit var targetTitle: String
    private lateinit var targetPoint: LatLng
    private var aMapLocationManager: AMapLocationManager? = null
    // Own position most recently read by mapCameraInit; it is reassigned on each call.
    private lateinit var last: LatLng

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_detail_map_activity)

        MapsInitializer.loadWorldGridMap(true)
        // The MapView gets the Activity's lifecycle calls from here on, before its map is touched
        // below.
        vMapView.onCreate(savedInstanceState)

        val map = vMapView.map
        map.mapType = AMap.MAP_TYPE_NORMAL
        map.isTrafficEnabled = false

        // The manager is created only when permission is granted, so aMapLocationManager stays
        // null on refusal and no location updates trigger a redraw.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (it) {
                aMapLocationManager = AMapLocationManager.newInstance().apply {
                    registerCallback(this@GroupDetailMapActivity)
                    resetLocationClientOption(true, true, 2000)
                    startLocation()
                }
            }
        }

        targetTitle = intent.getStringExtra("addressTitle")
        targetPoint = LatLng(intent.getStringExtra("lat").toDouble(), intent.getStringExtra("lng").toDouble())
        mapCameraInit()
    }

    override fun onLocationChanged(aMapLocation: AMapLocation) {
        // The delivered fix is not used; the redraw reads AMapLocationManager.lastLatLng()
        // instead.
        mapCameraInit()
    }

    override fun onResume() {
        super.onResume()
        vMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        vMapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        vMapView.onDestroy()
        // This is null when permission was refused; otherwise the callback registered in onCreate
        // is removed and the manager is stopped and released.
        aMapLocationManager?.apply {
            unregisterCallback(this@GroupDetailMapActivity)
            stopLocationAndRelease()
        }
    }

    private fun mapCameraInit() {
        // Clearing first keeps repeated calls from stacking markers, since every location update
        // adds a fresh set.
        vMapView.map.clear()

        last = AMapLocationManager.lastLatLng()
        // With a known own position, fit both it and the target; otherwise zoom to the target only
        if (!last.isEmpty()) {
            val llb = LatLngBounds.Builder()
                    .include(targetPoint)
                    .include(last)
                    .build()

            // Fits both points in view with a padding of 12 pixels. The target's info window is
            // then opened so its title shows.
            vMapView.map.moveCamera(CameraUpdateFactory.newLatLngBounds(llb, 12))
            vMapView.map.addMarker(MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(last)
                    .title("我的位置")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                    .draggable(false))
                    .apply {
                        setRotateAngle(0.5f)
                    }
            vMapView.map.addMarker(MarkerOptions()
                    .position(targetPoint)
                    .title(targetTitle)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .draggable(false))
                     .showInfoWindow()
        } else {
            // Without an own position, the camera centres on the target at zoom level 12.
            vMapView.map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetPoint, 12.toFloat()))
            vMapView.map.addMarker(MarkerOptions()
                    .position(targetPoint)
                    .title(targetTitle)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    .draggable(false))
                     .showInfoWindow()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        vMapView.onSaveInstanceState(outState)
    }
}
