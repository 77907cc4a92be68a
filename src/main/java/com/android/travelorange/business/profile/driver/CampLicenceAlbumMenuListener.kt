/*
 * Album entry of the camp-licence picture sheet: a tap asks the activity for both storage
 * permissions and passes the answer, with the dialog, to CampLicenceAlbumPermissionConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface

import com.android.travelorange.requestPermissions

class CampLicenceAlbumMenuListener(val sheet: CampLicenceSheetClickListener) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog stays open here; the consumer closes it once the answer arrives.
        sheet.activity.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            CampLicenceAlbumPermissionConsumer(this, dialog))
    }
}
