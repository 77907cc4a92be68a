/*
 * Handles the camera entry of the avatar sheet by asking the activity for the camera and storage
 * permissions.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class CameraOptionListener(val outer: AvatarSourceClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The camera permission is requested together with both storage permissions, and the sheet
        // dialog is passed along so the result can dismiss it.
        outer.outer.requestPermissions(arrayOf(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                CameraPermissionConsumer(this, dialog))
    }
}
