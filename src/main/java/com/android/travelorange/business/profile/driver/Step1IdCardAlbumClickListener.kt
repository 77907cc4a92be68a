/*
 * Handles the album entry of the ID card picture sheet by requesting storage read and write
 * permissions and passing the result to a permission consumer that keeps the clicked dialog.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class Step1IdCardAlbumClickListener constructor(val pickListener: Step1IdCardPickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        pickListener.activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Step1IdCardAlbumPermissionConsumer(this, dialog)
        )
    }

}
