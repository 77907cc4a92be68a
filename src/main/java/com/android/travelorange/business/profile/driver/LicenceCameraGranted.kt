/*
 * Receives the permission answer for the licence camera path and closes the menu sheet. Only when
 * every requested permission was granted does it start the camera, sending the photo's Uri to
 * LicenceCameraPicked and any error to LicenceCameraError.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

/**
 * 拍一张
 */
internal class LicenceCameraGranted(val outer: LicenceCameraClick, private val dialog: DialogInterface) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // The sheet is dismissed before the check, so it closes even when permission is refused,
        // and in that case no capture starts.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(outer.outer.outer)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .takeCamera()
                .attach(outer.outer.outer)
                .subscribe(LicenceCameraPicked(this), LicenceCameraError(this))
        }
    }
}
