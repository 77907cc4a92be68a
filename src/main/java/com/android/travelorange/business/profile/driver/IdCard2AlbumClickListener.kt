/*
 * Starts the album path for the second ID card picture by requesting storage read and write
 * permissions.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

internal class IdCard2AlbumClickListener(private val outer: DriverAuditActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The sheet dialog is passed along so IdCard2AlbumPermissionConsumer can dismiss it once
        // the permission result arrives.
        requestPermissions(outer, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), IdCard2AlbumPermissionConsumer(outer, dialog))
    }
}
