/*
 * Camera entry of the camp-licence sheet: a tap requests the camera permission and both storage
 * permissions, then passes the answer and the dialog to CampLicenceCameraPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface

import com.android.travelorange.requestPermissions

class CampLicenceCameraMenuListener(val sheet: CampLicenceSheetClickListener) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // CAMERA is added on top of the storage pair that the album entry asks for.
        sheet.activity.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            CampLicenceCameraPermissionConsumer(this, dialog))
    }
}
