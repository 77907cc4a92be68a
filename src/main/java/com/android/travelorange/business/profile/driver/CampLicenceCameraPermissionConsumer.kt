/*
 * Receives the camera-and-storage permission answer for the camp-licence entry. When it is
 * granted, it starts the camera through RxImagePicker bound to the activity and sends the Uri or
 * the error to the camera consumers.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface

import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker

import io.reactivex.functions.Consumer

class CampLicenceCameraPermissionConsumer(val menu: CampLicenceCameraMenuListener, private val dialog: DialogInterface) :
    Consumer<Boolean> {

    override fun accept(allGranted: Boolean) {
        // The dialog is closed first, so a refusal just closes the sheet and nothing else happens.
        dialog.dismiss()
        if (allGranted) {
            RxImagePicker(menu.sheet.activity).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                .attach(menu.sheet.activity)
                .subscribe(
                    CampLicenceCameraUriConsumer(this),
                    CampLicenceCameraErrorConsumer(this))
        }
    }
}
