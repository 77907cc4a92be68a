/*
 * Runs when the camera entry of the licence image sheet is tapped. It requests the permissions
 * needed to shoot and store a photo, and LicenceCameraPermissionConsumer handles the result
 * together with the dialog.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class LicenceCameraClickListener(val outer: LicenceImageClickListener)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // CAMERA is asked for on top of the two storage permissions that the album path requests.
        outer.activity.requestPermissions(
                arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                LicenceCameraPermissionConsumer(this, dialog)
        )
    }
}
