/*
 * Runs when the album entry of the permit image sheet is tapped. It asks the activity for both
 * storage permissions and passes the result to PermitAlbumPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class PermitAlbumClickListener(val outer: PermitImageClickListener)
    : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The sheet dialog is handed on open, so the permission consumer can dismiss it once the
        // result arrives.
        outer.activity.requestPermissions(
                arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                PermitAlbumPermissionConsumer(this, dialog)
        )
    }
}
