/*
 * Acts on the storage permission result for the permit album choice. It closes the sheet dialog
 * and then, only if every permission was granted, opens the album picker. The picked Uri goes to
 * PermitAlbumPickedConsumer and any error goes to PermitAlbumErrorConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class PermitAlbumPermissionConsumer(
        val outer: PermitAlbumClickListener,
        private val dialog: DialogInterface
) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed on both outcomes, so a denial just closes the sheet without
        // starting a picker.
        dialog.dismiss()
        if (allGranted)
            RxImagePicker(outer.outer.activity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .queryAlbum()
                    .attach(outer.outer.activity)
                    .subscribe(
                            PermitAlbumPickedConsumer(this),
                            PermitAlbumErrorConsumer(this)
                    )
    }
}
