/*
 * Receives the permission answer for the licence album path and closes the menu sheet. Only when
 * every requested permission was granted does it open the album picker, sending the picked Uri to
 * LicenceAlbumPicked and any error to LicenceAlbumError.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

/**
 * 从相册中选择
 */
internal class LicenceAlbumGranted(val outer: LicenceAlbumClick, private val dialog: DialogInterface) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // The sheet is dismissed before the check, so it closes even when permission is refused,
        // and in that case nothing else happens.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(outer.outer.outer)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .queryAlbum()
                .attach(outer.outer.outer)
                .subscribe(LicenceAlbumPicked(this), LicenceAlbumError(this))
        }
    }
}
