/*
 * Reacts to the gallery choice in the first ID card dialog by requesting storage read and write
 * permissions, then handing the result and the dialog to IdCard1GalleryPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest.permission
import android.content.DialogInterface
import com.android.travelorange.requestPermissions

class IdCard1GalleryClickListener(
        val parent: EditIdCard1ClickListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        parent.activity.requestPermissions(
                arrayOf(permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE),
                IdCard1GalleryPermissionConsumer(this, dialog)
        )
    }
}
