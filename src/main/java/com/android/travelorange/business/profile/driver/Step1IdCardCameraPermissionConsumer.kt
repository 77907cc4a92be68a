/*
 * Closes the ID card sheet dialog when the camera and storage permission result arrives and, if
 * all were granted, starts a camera capture whose Uri and error go to their own consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class Step1IdCardCameraPermissionConsumer constructor(
        val cameraClickListener: Step1IdCardCameraClickListener,
        private val dialog: DialogInterface
) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog is dismissed before the check, so the sheet closes even when permission is
        // refused, and a refusal then ends with no further action.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(cameraClickListener.pickListener.activity)
                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                    .takeCamera()
                    .attach(cameraClickListener.pickListener.activity)
                    .subscribe(
                            Step1IdCardCameraUriConsumer(this),
                            Step1IdCardCameraErrorConsumer(this)
                    )
        }
    }

}
