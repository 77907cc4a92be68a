/*
 * Receives the permission result for the second ID card camera. When granted, it opens the
 * RxImagePicker camera, sends the image to IdCard2CameraImageConsumer and sends errors to
 * EditIdCard2CameraErrorConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class EditIdCard2CameraPermissionConsumer(val parent: EditIdCard2CameraClickListener, private val dialog: DialogInterface) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // The sheet closes on either result.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(parent.parent.activity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera()
                    .attach(parent.parent.activity)
                    .subscribe(IdCard2CameraImageConsumer(this), EditIdCard2CameraErrorConsumer(this))
        }
    }
}
