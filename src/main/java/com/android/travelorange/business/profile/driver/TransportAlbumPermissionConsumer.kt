/*
 * Receives the storage-permission answer for the transport album entry. When it is granted, it
 * opens the album picker bound to the activity and routes the Uri or the error to the transport
 * album consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker

import io.reactivex.functions.Consumer

class TransportAlbumPermissionConsumer(val menu: TransportAlbumMenuListener, private val dialog: DialogInterface) :
    Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // Dismissal comes before the check, so a refusal closes the sheet and starts no picker.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(menu.sheet.activity).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                .attach(menu.sheet.activity)
                .subscribe(
                    TransportAlbumUriConsumer(this),
                    TransportAlbumErrorConsumer(this))
        }
    }
}
