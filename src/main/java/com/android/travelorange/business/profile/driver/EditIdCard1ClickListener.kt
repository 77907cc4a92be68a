/*
 * Opens the sheet for the first ID card picture on DriverAuditEditActivity: the album item goes to
 * IdCard1GalleryClickListener and the camera item to EditIdCard1CameraClickListener.
 */
package com.android.travelorange.business.profile.driver

import android.view.View
import com.android.travelorange.view.SheetDialog

class EditIdCard1ClickListener(
        val activity: DriverAuditEditActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        SheetDialog.Builder(activity)
                .addMenu("从相册中选择", IdCard1GalleryClickListener(this))
                .addMenu("拍一张", EditIdCard1CameraClickListener(this))
                .create()
                .show()
    }
}
