/*
 * Opens a sheet for the camp licence picture with an album entry and a camera entry; each entry's
 * listener keeps this object so that later steps can reach the activity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

class Step2CampPickListener constructor(val activity: DriverAuditEditActivity) : View.OnClickListener {

    override fun onClick(it: View?) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", Step2CampAlbumClickListener(this))
                .addMenu("拍一张", Step2CampCameraClickListener(this))
                .create()
                .show()
    }

}
