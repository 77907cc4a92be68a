/*
 * Runs after the update button's permission request, and does nothing unless all permissions were
 * granted. It then either starts UpdateService with the update URL, or, on Android O and later
 * when installing packages is not allowed, shows a hint, stores the URL on the activity and
 * schedules the install-permission settings screen.
 */
package com.android.travelorange.business.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import com.android.travelorange.api.UpdateService
import com.android.travelorange.asyncTask
import com.android.travelorange.toast
import io.reactivex.functions.Consumer

class InstallPermissionConsumer(val listener: UpdateClickListener) : Consumer<Boolean> {

    @SuppressLint("InlinedApi")
    override fun accept(allGranted: Boolean) {
        if (allGranted) {
            // canRequestPackageInstalls exists only from API 26, so the SDK check has to
            // short-circuit first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !listener.observer.runnable.activity.packageManager.canRequestPackageInstalls()) {
                listener.versionInfo.toast("版本更新需要打开[安装未知应用权限]，请去设置中开启权限")
                listener.observer.runnable.activity.updateApkUrl = listener.versionInfo.updateUrl
                listener.observer.runnable.activity.asyncTask(InstallSettingRunnable(this))
            } else {
                val intent = Intent(listener.observer.runnable.activity, UpdateService::class.java)
                // The service reads the URL under the extra key apkUrl.
                intent.putExtra("apkUrl", listener.versionInfo.updateUrl)
                listener.observer.runnable.activity.startService(intent)
            }

        }
    }
}
