/*
 * Receives the storage-permission answer for the camp-licence album entry. When it is granted, it
 * opens the album picker bound to the activity and sends the picked Uri or the error to the
 * matching consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker

import io.reactivex.functions.Consumer

class CampLicenceAlbumPermissionConsumer(val menu: CampLicenceAlbumMenuListener, private val dialog: DialogInterface) :
    Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed before the check, so a refusal still closes the sheet but starts
        // no picker.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(menu.sheet.activity).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                .attach(menu.sheet.activity)
                .subscribe(
                    CampLicenceAlbumUriConsumer(this),
                    CampLicenceAlbumErrorConsumer(this))
        }
    }
}
