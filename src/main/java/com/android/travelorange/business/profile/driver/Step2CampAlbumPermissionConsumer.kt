/*
 * Closes the camp licence sheet dialog when the storage permission result arrives and, if all were
 * granted, starts an album query whose Uri and error go to their own consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class Step2CampAlbumPermissionConsumer constructor(
        val albumClickListener: Step2CampAlbumClickListener,
        private val dialog: DialogInterface
) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed before the check, so the sheet closes even when permission is
        // refused, and a refusal then ends with no further action.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(albumClickListener.pickListener.activity)
                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                    .queryAlbum()
                    .attach(albumClickListener.pickListener.activity)
                    .subscribe(
                            Step2CampAlbumUriConsumer(this),
                            Step2CampAlbumErrorConsumer(this)
                    )
        }
    }

}
