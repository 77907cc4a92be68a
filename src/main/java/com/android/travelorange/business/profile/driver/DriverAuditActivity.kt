package com.android.travelorange.business.profile.driver

import android.Manifest
import android.net.Uri
import android.view.View
import com.android.travelorange.Candy
import com.android.travelorange.asImageInto
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.api.attach
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer

class DriverAuditActivity : RxAppCompatActivity() {

    //
    // 司机身份证 3 的选择
    //
    inner class IdCard3PickClick : View.OnClickListener {
        /**
         * Both menu entries ask for storage permissions. The camera entry also asks for CAMERA,
         * because taking a picture needs it on top of reading and writing the file.
         */
        override fun onClick(it: View) {
            SheetDialog.Builder(this@DriverAuditActivity)
                .addMenu("从相册中选择") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            // The sheet closes whether or not the permission result is true, so a
                            // denial leaves the user back on the form with nothing changed.
                            dialog.dismiss()
                            // The picker only opens when the permission callback reports true; on
                            // false no picker starts and the current picture stays as it was.
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .queryAlbum()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(IdCard3UriConsumer(), IdCard3ErrorConsumer())
                            }
                        })
                }
                .addMenu("拍一张") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .takeCamera()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(
                                        Consumer { uri ->
                                            sIdCard3 = PictureEntity().also {
                                                // Each pick replaces the whole entity instead of
                                                // updating the old one, so any other state on the
                                                // previous PictureEntity is dropped.
                                                it.localUri = uri
                                            }
                                            // The field is nullable but was assigned just above,
                                            // so the assertion cannot fail here.
                                            sIdCard3!!.localUri.asImageInto(
                                                findViewById<RatioImageView>(R.id.vIdCard3),
                                                GlideOptions.CenterCrop,
                                                null
                                            )
                                        },
                                        Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .create()
                .show()
        }
    }

    /**
     * Shared success handler for the album path of the third ID card: stores the chosen Uri and
     * previews it in vIdCard3.
     */
    inner class IdCard3UriConsumer : Consumer<Uri> {
        override fun accept(uri: Uri) {
            sIdCard3 = PictureEntity().also {
                it.localUri = uri
            }
            // Preview is center-cropped into the RatioImageView, so the view keeps its ratio and
            // the image fills it.
            sIdCard3!!.localUri.asImageInto(
                findViewById<RatioImageView>(R.id.vIdCard3),
                GlideOptions.CenterCrop,
                null
            )
        }
    }

    /**
     * Passing an error consumer keeps picker failures out of RxJava's missing-onError path; they
     * are shown as a toast instead of crashing.
     */
    inner class IdCard3ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            toastPicSubscribeUnhandledError(e)
        }
    }



    //
    // 证照图片的选择
    //
    inner class CampLicensesPickClick : View.OnClickListener {
        /**
         * Same album and camera flow as the third ID card, but the result goes into sCampLicenses
         * and is previewed in vCampLicenses.
         */
        override fun onClick(it: View) {
            SheetDialog.Builder(this@DriverAuditActivity)
                .addMenu("从相册中选择") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .queryAlbum()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(Consumer { uri ->
                                        sCampLicenses = PictureEntity().also {
                                            it.localUri = uri
                                        }
                                        // Assigned on the previous statement, so the non-null
                                        // assertion holds.
                                        sCampLicenses!!.localUri.asImageInto(
                                            findViewById<RatioImageView>(R.id.vCampLicenses),
                                            GlideOptions.CenterCrop,
                                            null
                                        )
                                    }, Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .addMenu("拍一张") { dialog, _ ->
                    requestPermissions(
                        this@DriverAuditActivity,
                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this@DriverAuditActivity)
                                    .setTranslucentStatusHeight(Candy.statusBarHeight)
                                    .takeCamera()
                                    .attach(this@DriverAuditActivity)
                                    .subscribe(
                                        Consumer { uri ->
                                            sCampLicenses = PictureEntity().also {
                                                it.localUri = uri
                                            }
                                            sCampLicenses!!.localUri.asImageInto(
                                                findViewById<RatioImageView>(R.id.vCampLicenses),
                                                GlideOptions.CenterCrop,
                                                null
                                            )
                                        },
                                        Consumer { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                }
                .create()
                .show()
        }
    }


    //
    // 证照图片 2 的选择结果
    //
    inner class CampLicenses2UriConsumer : Consumer<Uri> {
        /**
         * Result handler for the second license picture; it writes sCampLicenses2 and previews it
         * in vCampLicenses2, separate from sCampLicenses.
         */
        override fun accept(uri: Uri) {
            sCampLicenses2 = PictureEntity().also {
                it.localUri = uri
            }
            sCampLicenses2!!.localUri.asImageInto(
                findViewById<RatioImageView>(R.id.vCampLicenses2),
                GlideOptions.CenterCrop,
                null
            )
        }
    }

    /**
     * Failures are reported with the same toast as the other pickers, so none of them end the
     * subscription with an unhandled error.
     */
    inner class CampLicenses2ErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            toastPicSubscribeUnhandledError(e)
        }
    }
}
