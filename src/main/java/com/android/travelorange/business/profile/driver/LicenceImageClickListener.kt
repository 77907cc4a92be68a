/*
 * On click, shows a two-entry sheet for setting the licence image: the first entry leads to the
 * album flow and the second to the camera flow. Each listener keeps this object so it can reach
 * the activity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

class LicenceImageClickListener(val activity: DriverAuditEditActivity)
    : View.OnClickListener {
    override fun onClick(v: View?) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", LicenceAlbumClickListener(this))
                .addMenu("拍一张", LicenceCameraClickListener(this))
                .create().show()
    }
}
