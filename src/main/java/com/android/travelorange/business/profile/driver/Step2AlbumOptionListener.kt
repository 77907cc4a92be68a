/*
 * Handles the album entry of the step-2 sheet. It asks DriverAuditEditActivity for external
 * storage read and write permissions, then passes the result and the sheet dialog to
 * Step2AlbumGrantedConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.requestPermissions

class Step2AlbumOptionListener(val parent: Step2PickerClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        requestPermissions(
            parent.parent, arrayOf(
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            ), Step2AlbumGrantedConsumer(this, dialog)
        )
    }
}
