/*
 * Lets the driver choose a car-number photo for the audit form from the album or the camera, using
 * a bottom sheet built and shown on each click. Both menu entries first request storage
 * permissions, and the camera entry also requests CAMERA. If permission is granted, they run an
 * RxImagePicker stream bound to the activity through attach. A picked Uri goes to selectConsumer,
 * which stores it on the activity as sCarNumber and previews it. Failures go to errorConsumer,
 * which shows a toast.
 */
package com.android.travelorange.business.profile.driver

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.asImageInto
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

internal class DriverAuditInitialStep5Listener(private val activity: DriverAuditActivity) :
    View.OnClickListener {

    /**
     * Builds a new PictureEntity holding only the picked Uri, so each pick replaces the earlier
     * sCarNumber instead of editing it. The preview reads the Uri back from the field just set, so
     * the assignment must come first.
     */
    private val selectConsumer = Consumer<Uri> { uri ->

        val entity = PictureEntity()
        entity.localUri = uri

        activity.sCarNumber = entity
        asImageInto(
            activity.sCarNumber!!.localUri,
            activity.findViewById<RatioImageView>(R.id.vCarNumberImage),
            GlideOptions.CenterCrop,
            null
        )
    }

    /**
     * Shared by the album and camera streams, so failures from either source are reported the same
     * way.
     */
    private val errorConsumer = Consumer<Throwable> {
        toastPicSubscribeUnhandledError(activity, it)
    }

    /**
     * Nothing is kept between clicks: each tap creates a new sheet with fresh listeners, while the
     * two consumers are reused.
     */
    override fun onClick(it: View) {
        SheetDialog.Builder(activity)
            .addMenu(
                "从相册中选择",
                DialogInterface.OnClickListener { dialog, _ ->
                    requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        Consumer<Boolean> {
                            // The sheet closes as soon as the permission result arrives, whether
                            // permission was granted or refused.
                            dialog.dismiss()
                            // On refusal no picker opens and sCarNumber keeps its previous value.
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
            )
            .addMenu(
                "拍一张",
                DialogInterface.OnClickListener { dialog, _ ->
                    requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        Consumer<Boolean> {
                            // Works like the album entry, except that CAMERA is added to the
                            // permission set and takeCamera supplies the Uri to the same
                            // consumers.
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(activity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .takeCamera()
                                    .attach(activity)
                                    .subscribe(
                                        selectConsumer,
                                        errorConsumer
                                    )
                            }
                        }
                    )
                }
            )
            .create()
            .show()
    }
}
