/*
 * Handles the launcher's permission result. On a grant it starts location tracking once and
 * schedules redirect with asyncTask after 1500. On a denial it shows a toast and schedules
 * requestBasicPermissions again, so the request repeats until the permissions are granted.
 */
package com.android.travelorange

import io.reactivex.functions.Consumer

/**
 * Handles the result of the basic permission request of [LauncherActivity].
 */
class PermissionResultConsumer(val activity: LauncherActivity) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        if (allGranted) {
            // The null check keeps a repeated grant from creating a second location manager.
            if (activity.aMapLocationManager == null) {
                activity.aMapLocationManager = AMapLocationManager.newInstance().apply {
                    registerCallback(activity.locationCallback)
                    resetLocationClientOption(true, true, 2000)
                    startLocation()
                }
            }
            activity.asyncTask(LauncherActivityRedirectRunnable(this), 1500)
        } else {
            activity.toast("请开启以上权限保证应用能够正常运行")
            activity.asyncTask(LauncherActivityRetryRunnable(this), 1500)
        }
    }
}
