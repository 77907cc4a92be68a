/*
 * Camera item of EditIdCard1ClickListener's sheet: asks the DriverAuditEditActivity for CAMERA
 * plus storage read and write, and hands the result, together with the sheet dialog, to
 * EditIdCard1CameraPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest.permission
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class EditIdCard1CameraClickListener(
        val parent: EditIdCard1ClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        parent.activity.requestPermissions(
                arrayOf(permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
                EditIdCard1CameraPermissionConsumer(this, dialog)
        )
    }
}
