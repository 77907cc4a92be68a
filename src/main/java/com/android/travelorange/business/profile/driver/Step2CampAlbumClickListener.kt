/*
 * Handles the album entry of the camp licence picture sheet by requesting storage read and write
 * permissions, then passes the result to a permission consumer that keeps the dialog.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class Step2CampAlbumClickListener constructor(val pickListener: Step2CampPickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        pickListener.activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Step2CampAlbumPermissionConsumer(this, dialog)
        )
    }

}
