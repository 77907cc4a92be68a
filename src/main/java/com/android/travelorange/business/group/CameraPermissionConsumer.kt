/*
 * Acts on the camera permission result by closing the avatar sheet. Only when every requested
 * permission is granted does it launch the camera picker, whose bitmap and error go to the camera
 * consumers.
 */
package com.android.travelorange.business.group

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class CameraPermissionConsumer(val outer: CameraOptionListener,
                               private val dialog: DialogInterface) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The sheet is dismissed whether or not permission is granted, so a denial simply closes
        // it.
        dialog.dismiss()
        if (allGranted) {
            // attach binds the picker stream to the activity before the consumers subscribe.
            RxImagePicker(outer.outer.outer)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera("设置团头像", 750, 422, false)
                    .attach(outer.outer.outer)
                    .subscribe(CameraImageConsumer(this), CameraErrorConsumer(this))
        }
    }
}
