/*
 * Reacts to the gallery choice in the second ID card dialog by requesting storage read and write
 * permissions, then handing the result and the dialog to IdCard2GalleryPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest.permission
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class IdCard2GalleryClickListener(
        val parent: EditIdCard2ClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        parent.activity.requestPermissions(
                arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
                IdCard2GalleryPermissionConsumer(this, dialog)
        )
    }
}
