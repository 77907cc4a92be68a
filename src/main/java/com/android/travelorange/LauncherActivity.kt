/*
 * Entry screen that clears this app's notifications and asks for storage, phone-state and
 * coarse-location permissions. Once they are granted, PermissionResultConsumer calls redirect,
 * which sends the user to SplashActivity or MainActivity. onDestroy releases the location tracking
 * that was started on grant.
 */
package com.android.travelorange

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.android.travelorange.business.SplashActivity
import com.android.travelorange.business.home.MainActivity
import com.garbelor.guide.question.R

class LauncherActivity : BaseActivity() {

    /**
     * Stays null until permissions are granted; PermissionResultConsumer creates it at most once.
     */
    @JvmField
    var aMapLocationManager: AMapLocationManager? = null
    @JvmField
    val locationCallback: AMapLocationListener = object : AMapLocationListener {
        override fun onLocationChanged(it: AMapLocation) {
            logd(this@LauncherActivity, "launch position(city) ->" + AMapLocationManager.lastCity())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setSwipeBack(false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launcher_activity)
        (App.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        requestBasicPermissions()
    }

    fun requestBasicPermissions() {
        requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION),
                PermissionResultConsumer(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Skipped when permissions were never granted, because the manager is still null then.
        aMapLocationManager?.apply {
            unregisterCallback(locationCallback)
            stopLocationAndRelease()
        }
    }

    override fun finish() {
        setCustomActivityOpenAnimation(true)
        super.finish()
        overridePendingTransition(R.anim.keep_origin, R.anim.activity_scale_exit)
    }

    /**
     * With no stored value, spReadInt returns 0, which is below any positive appVersionCode, so a
     * first launch opens SplashActivity. Both branches finish this screen.
     */
    fun redirect() {
        // Show the splash pages when the stored version is older than the app version.
        if (spReadInt(this, "splash", "version", 0) < Candy.appVersionCode) {
            startActivity(this, SplashActivity::class.java)
            finish()
        } else {
            startActivity(this, MainActivity::class.java)
            finish()
        }
    }
}
