/*
 * Handles the camera entry of the step-2 sheet. It asks DriverAuditEditActivity for camera and
 * external storage read and write permissions, then passes the outcome and the sheet to
 * Step2CameraGrantedConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.requestPermissions

class Step2CameraOptionListener(val parent: Step2PickerClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        requestPermissions(parent.parent, arrayOf(
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"
        ), Step2CameraGrantedConsumer(this, dialog))
    }
}
