/*
 * Handles the camera choice on the permit sheet. It asks DriverAuditActivity for camera plus
 * storage read and write permissions and hands the answer to PermitCameraGranted.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

/**
 * 拍一张
 */
internal class PermitCameraClick(val outer: PermitClick) : DialogInterface.OnClickListener {
    /**
     * Three permissions are requested here, one more than on the album path, because this path
     * also uses the camera.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        requestPermissions(
            outer.outer,
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            PermitCameraGranted(this, dialog)
        )
    }
}
