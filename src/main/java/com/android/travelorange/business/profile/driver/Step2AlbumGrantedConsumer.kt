/*
 * Runs when the storage permission request answers. It closes the sheet, and only if every
 * permission was granted does it open the album picker, sending the chosen Uri or the error to the
 * step-2 album consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker

import io.reactivex.functions.Consumer

class Step2AlbumGrantedConsumer(
    val parent: Step2AlbumOptionListener,
    private val dialog: DialogInterface
) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed before the check, so a denial also closes the sheet.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(parent.parent.parent)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .queryAlbum()
                .attach(parent.parent.parent)
                .subscribe(
                    Step2AlbumUriConsumer(this), Step2AlbumErrorConsumer(
                        this
                    )
                )
        }
    }

}
