/*
 * Handles the album entry of the avatar sheet by asking the activity for storage read and write
 * permissions.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class AlbumOptionListener(val outer: AvatarSourceClickListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The sheet dialog is passed along so the permission result can dismiss it.
        outer.outer.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                AlbumPermissionConsumer(this, dialog))
    }
}
