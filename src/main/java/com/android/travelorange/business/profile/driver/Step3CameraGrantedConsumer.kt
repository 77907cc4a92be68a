/*
 * Runs when the camera and storage permission request answers. It closes the sheet, and only when
 * all permissions were granted does it start a camera capture whose Uri or error goes to the
 * step-3 camera consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker

import io.reactivex.functions.Consumer

class Step3CameraGrantedConsumer(val parent: Step3CameraOptionListener, private val dialog: DialogInterface) : Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog closes whether or not permission was granted.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(parent.parent.parent)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .takeCamera()
                .attach(parent.parent.parent)
                .subscribe(Step3CameraUriConsumer(this), Step3CameraErrorConsumer(this))
        }
    }

}
