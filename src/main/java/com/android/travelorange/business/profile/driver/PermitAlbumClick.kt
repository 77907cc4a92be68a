/*
 * Handles the album choice on the permit sheet. It asks DriverAuditActivity, reached through
 * PermitClick, for storage read and write permissions and hands the answer to PermitAlbumGranted.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

/**
 * 从相册中选择
 */
internal class PermitAlbumClick(val outer: PermitClick) : DialogInterface.OnClickListener {
    /**
     * The sheet dialog is passed along so that PermitAlbumGranted can dismiss it once the
     * permission answer comes in.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        requestPermissions(
            outer.outer,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            PermitAlbumGranted(this, dialog)
        )
    }
}
