/*
 * Starts the camera path for the first ID card picture by requesting camera plus storage read and
 * write permissions.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

internal class IdCard1CameraClickListener(private val outer: DriverAuditActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The sheet dialog goes to IdCard1CameraPermissionConsumer, which dismisses it once the
        // permission result arrives.
        requestPermissions(outer, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), IdCard1CameraPermissionConsumer(outer, dialog))
    }
}
