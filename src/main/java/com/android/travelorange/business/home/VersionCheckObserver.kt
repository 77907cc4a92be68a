/*
 * Receives the version list and shows an update dialog when an entry with versionType 1 is newer
 * than the running app. The update button leads to UpdateClickListener, and for optional updates
 * the postpone button leads to LaterClickListener; both reach the activity through runnable.
 */
package com.android.travelorange.business.home

import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.VersionInfo
import com.android.travelorange.view.AlertDialog

class VersionCheckObserver(val runnable: TryToCheckVersionRunnable) : SimpleObserver<List<VersionInfo>, List<VersionInfo>>() {

    override fun onSuccess(o: List<VersionInfo>) {
        // Only the first entry with versionType 1 is considered; if there is none, no dialog
        // appears.
        val versionInfo = o.firstOrNull {
            it.versionType == 1
        }
        // For example, an app code of 10 and a server code of 11 shows the dialog, while equal
        // codes show nothing.
        if (versionInfo != null && versionInfo.versionCode > Candy.appVersionCode) {
            // a forced update (isUpdate != 0) can neither be cancelled nor postponed
            val builder = AlertDialog.Builder(runnable.activity)
                    .setTitle("版本更新")
                    .setMessage(versionInfo.updateInfo)
                    .setCancelable(versionInfo.isUpdate == 0)
                    .setPositiveButton("立即更新", UpdateClickListener(versionInfo, this))
            // Only optional updates (isUpdate 0) get the postpone button.
            if (versionInfo.isUpdate == 0) {
                builder.setNegativeButton("以后再说", LaterClickListener(versionInfo, this))
            }
            builder.create().show()
        }
    }
}
