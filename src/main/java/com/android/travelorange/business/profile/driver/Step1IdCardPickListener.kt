/*
 * Opens a sheet for the ID card picture with an album entry and a camera entry; each entry's
 * listener keeps this object so that later steps can reach the activity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

class Step1IdCardPickListener constructor(val activity: DriverAuditEditActivity) : View.OnClickListener {

    override fun onClick(it: View?) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", Step1IdCardAlbumClickListener(this))
                .addMenu("拍一张", Step1IdCardCameraClickListener(this))
                .create()
                .show()
    }

}
