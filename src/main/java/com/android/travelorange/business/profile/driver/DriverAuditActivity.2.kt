package com.android.travelorange.business.profile.driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.postEvent
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

class DriverAuditActivity : RxAppCompatActivity() {

    @SuppressLint("CheckResult")
    class PhotoSheetListener(private val activity: DriverAuditActivity) : View.OnClickListener {

        override fun onClick(v: View?) {
            // The album item is handled by AlbumPickListener; the camera item is inline.
            SheetDialog.Builder(activity as Context)
                    .addMenu("从相册中选择", AlbumPickListener(activity))
                    .addMenu("拍一张") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    // The dialog is dismissed whether or not permission was
                                    // granted; on denial nothing is picked and the previous
                                    // picture stays.
                                    if (!ok)
                                        return@Consumer
                                    attach(RxImagePicker(activity as Activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .takeCamera(), activity)
                                            .subscribe(Consumer {
                                                // A fresh entity replaces any earlier pick,
                                                // including one already uploaded, so the new local
                                                // picture is uploaded again in the next batch.
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null
                                                )
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .create()
                    .show()
        }

    }

    /**
     * The subclass keeps the List<String> element type at runtime, which Gson needs to parse a
     * JSON array despite generic erasure.
     */
    class ResetListType : TypeToken<List<String>>()

    class AlbumPickListener(private val activity: DriverAuditActivity) : DialogInterface.OnClickListener {

        /**
         * Album picking needs only the storage permissions, unlike the camera path, which also
         * asks for CAMERA.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    Consumer { ok ->
                        dialog.dismiss()
                        // On denial the sheet still closes and sInsurance2 is left unchanged.
                        if (!ok)
                            return@Consumer
                        attach(RxImagePicker(activity as Activity)
                                .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                .queryAlbum(), activity)
                                .subscribe(Consumer {
                                    // Same replacement as the camera path. Any earlier pick is
                                    // discarded.
                                    activity.sInsurance2 = PictureEntity()
                                    activity.sInsurance2!!.localUri = it
                                    activity.sInsurance2!!.localUri.asImageInto(
                                            activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                            GlideOptions.CenterCrop,
                                            null
                                    )
                                }, Consumer { error ->
                                    toastPicSubscribeUnhandledError(activity, error)
                                })
                    }
            )
        }

    }

    class Insurance2PhotoSheetListener(private val activity: DriverAuditActivity) : View.OnClickListener {
        @SuppressLint("CheckResult")
        override fun onClick(v: View?) {
            // Same two choices as PhotoSheetListener, with both handled inline.
            SheetDialog.Builder(activity as Context)
                    .addMenu("从相册中选择") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    if (!ok)
                                        return@Consumer

                                    attach(RxImagePicker(activity as Activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .queryAlbum(), activity)
                                            .subscribe(Consumer {
                                                // Despite the listener names, every path here writes
                                                // sInsurance2 and previews it in vInsurance2.
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null)
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .addMenu("拍一张") { dialog: DialogInterface, _: Int ->
                        requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer { ok ->
                                    dialog.dismiss()
                                    if (!ok)
                                        return@Consumer

                                    attach(RxImagePicker(activity as Activity)
                                            .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                            .takeCamera(), activity)
                                            .subscribe(Consumer {
                                                activity.sInsurance2 = PictureEntity()
                                                activity.sInsurance2!!.localUri = it
                                                activity.sInsurance2!!.localUri.asImageInto(
                                                        activity.findViewById<RatioImageView>(R.id.vInsurance2),
                                                        GlideOptions.CenterCrop,
                                                        null)
                                            }, Consumer { error ->
                                                toastPicSubscribeUnhandledError(activity, error)
                                            })
                                }
                        )
                    }
                    .create()
                    .show()
        }

    }

    class RequestFinalSubmitObserver(private val activity: DriverAuditActivity) : SimpleObserver<EmptyEntity, EmptyEntity>() {
        override fun onSuccess(o: EmptyEntity) {
            val self = App.get().currentUser
            // Status 2 is written onto the cached user and stored back. With no current user, null
            // is stored back unchanged.
            self?.carStatus = 2
            App.get().currentUser = self
            // Profile screens are told to refresh before this screen closes, so they pick up the
            // new car status.
            postEvent(Bus.PUSH_REFRESH_PERSON_INFO)
            activity.asyncTask(Runnable {
                activity.finish()
            })
        }
    }

    // Uploads the local picture and emits the entity once it points at the uploaded url.
    class UploadPublisher(private val activity: DriverAuditActivity, private val pictureEntity: PictureEntity) : Publisher<PictureEntity> {
        override fun subscribe(s: Subscriber<in PictureEntity>) {
            // Throws if the entity has no local picture, so only entities that passed
            // UploadBatchSource's filter should be passed in.
            val uri = pictureEntity.localUri!!
            // An upload token is fetched first; compression and upload only start once it arrives,
            // because the upload needs it.
            attach(requester(activity).queryUploadToken().requestSchedulers(), activity)
                    .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                        override fun onSuccess(o: PictureUploadTokenInfo) {
                            // The picture is compressed before upload, and both run on the io
                            // scheduler off the main thread.
                            PictureHelper.compress(uri)
                                    .flatMap { PictureHelper.upload(it, o) }
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(Consumer {
                                        pictureEntity.uri = Uri.parse(it)
                                        // Clearing localUri marks the picture as uploaded, so
                                        // UploadBatchSource skips it on a later batch and it is
                                        // never sent twice.
                                        pictureEntity.localUri = null
                                        // Exactly one item is emitted, followed by completion, so
                                        // downstream sees one result per picture.
                                        s.onNext(pictureEntity)
                                        s.onComplete()
                                    }, Consumer {
                                        // A compression or upload failure reaches the subscriber
                                        // as an error instead of an item.
                                        s.onError(it)
                                    })
                        }
                    })
        }
    }

    class UploadBatchSource(private val localList: List<PictureEntity?>) : FlowableOnSubscribe<PictureEntity> {
        override fun subscribe(s: FlowableEmitter<PictureEntity>) {
            // Null slots and pictures that already carry an uploaded url are skipped; an empty or
            // fully uploaded list completes at once without emitting anything.
            for (item in localList.filter { it?.localUri != null }) {
                // Cannot be null here because the filter above dropped null entries.
                s.onNext(item!!)
            }
            s.onComplete()
        }
    }

}
