/*
 * Acts on the camera and storage permission result for the licence photo. It closes the sheet
 * dialog and then, only if every permission was granted, starts takeCamera. The captured Uri goes
 * to LicenceCameraPickedConsumer and any failure goes to LicenceCameraErrorConsumer.
 */
package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.view.imagecropper.RxImagePicker
import io.reactivex.functions.Consumer

class LicenceCameraPermissionConsumer(val outer: LicenceCameraClickListener,
                                      private val dialog: DialogInterface)
    : Consumer<Boolean> {
    override fun accept(allGranted: Boolean) {
        // Dismissal happens before the grant check, so the sheet closes even when permission is
        // denied, and in that case no camera is started.
        dialog.dismiss()
        if (allGranted)
            RxImagePicker(outer.outer.activity)
                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                    .takeCamera()
                    .attach(outer.outer.activity)
                    .subscribe(
                            LicenceCameraPickedConsumer(this),
                            LicenceCameraErrorConsumer(this)
                    )
    }
}
