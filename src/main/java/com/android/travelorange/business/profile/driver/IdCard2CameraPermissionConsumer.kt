/*
 * Receives the permission result for the second ID card's camera path, closes the sheet dialog,
 * and opens the camera picker when allGranted is true.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

internal class IdCard2CameraPermissionConsumer(private val outer: DriverAuditActivity, private val dialog: DialogInterface?) : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // Dismissal happens even when permission is refused; a null dialog throws here.
        dialog!!.dismiss()
        // The captured Uri goes to IdCard2CameraPictureConsumer and failures to
        // IdCard2CameraErrorConsumer; attach ties the stream to the activity.
        if (allGranted) RxImagePicker(outer)
                .setTranslucentStatusHeight(Candy.statusBarHeight)
                .takeCamera()
                .attach(outer)
                .subscribe(IdCard2CameraPictureConsumer(outer), IdCard2CameraErrorConsumer(outer))
    }
}
