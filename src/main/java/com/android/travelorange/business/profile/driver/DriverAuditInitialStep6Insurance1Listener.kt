/*
 * Handles a dialog menu choice for the first insurance photo by requesting storage permissions
 * and, if they are granted, opening the album picker. The picked Uri is wrapped in a new
 * PictureEntity, stored as sInsurance1 on the activity and previewed in vInsurance1. Picker errors
 * become a toast.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.asImageInto
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

internal class DriverAuditInitialStep6Insurance1Listener(
    private val activity: DriverAuditActivity
) : DialogInterface.OnClickListener {

    /**
     * Replaces any earlier sInsurance1 with a new entity, so only the latest pick is kept. The
     * preview then reads the Uri back from that field.
     */
    private val selectConsumer = Consumer<Uri> { uri ->

        val entity = PictureEntity()
        entity.localUri = uri

        activity.sInsurance1 = entity
        asImageInto(
            activity.sInsurance1!!.localUri,
            activity.findViewById<RatioImageView>(R.id.vInsurance1),
            GlideOptions.CenterCrop,
            null
        )
    }

    private val errorConsumer = Consumer<Throwable> {
        toastPicSubscribeUnhandledError(activity, it)
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            Consumer<Boolean> {
                // The calling dialog closes whatever the permission result is; only a grant opens
                // the album.
                dialog.dismiss()
                if (it) {
                    RxImagePicker(activity)
                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                        .queryAlbum()
                        .attach(activity)
                        .subscribe(
                            selectConsumer,
                            errorConsumer
                        )
                }
            }
        )
    }
}
