/*
 * Click handler for the camp-licence picture: it opens a sheet with an album entry and a camera
 * entry, and each entry gets this listener to reach the activity.
 */
package com.android.travelorange.business.profile.driver

import android.view.View

import com.android.travelorange.view.SheetDialog

class CampLicenceSheetClickListener(val activity: DriverAuditActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        SheetDialog.Builder(activity)
            .addMenu("从相册中选择", CampLicenceAlbumMenuListener(this))
            .addMenu("拍一张", CampLicenceCameraMenuListener(this))
            .create().show()
    }
}
