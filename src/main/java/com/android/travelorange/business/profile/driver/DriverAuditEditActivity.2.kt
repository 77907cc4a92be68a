package com.android.travelorange.business.profile.driver

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.RatioImageView
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/**
 * Each insurance slot runs the same chain: click, choice sheet, permission request, picker, then
 * store and show. Every step keeps its caller as parent, so parent.parent... walks back to this
 * activity.
 */
class DriverAuditEditActivity : RxAppCompatActivity() {

    /**
     * Stays null until the user picks a picture for slot 1. reset only shows existing images and
     * never sets these fields.
     */
    var sInsurance1: PictureEntity? = null
    var sInsurance2: PictureEntity? = null

    /**
     * insurance is a JSON array of image strings. A null argument, JSON null or an empty array
     * shows nothing.
     */
    fun reset(insurance: String?) {
        var list: List<String> ?= null
        if (insurance != null) {
            list = Gson().fromJson(insurance, object : TypeToken<List<String>>() {}.type)
        }
        if (list != null && list.isNotEmpty()) {
            asImageInto(list[0], findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
        }
        // The second image is loaded only when there are exactly two entries. With three or more
        // entries, vInsurance2 is left as it was.
        if (list != null && list.size == 2) {
            asImageInto(list[1], findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
        }
    }

    /**
     * Both slots must be wired here, or tapping them does nothing.
     */
    fun initialStep6() {
        findViewById<View>(R.id.vInsurance1).setOnClickListener(Insurance1ClickListener(this))
        findViewById<View>(R.id.vInsurance2).setOnClickListener(Insurance2ClickListener(this))
    }

    private class Insurance1ClickListener constructor(val parent: DriverAuditEditActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            SheetDialog.Builder(parent)
                    .addMenu("从相册中选择", Insurance1AlbumListener(this) as DialogInterface.OnClickListener)
                    .addMenu("拍一张", Insurance1CameraListener(this) as DialogInterface.OnClickListener)
                    .create().show()
        }
    }

    /**
     * Picking from the album asks only for the two storage permissions.
     */
    private class Insurance1AlbumListener constructor(val parent: Insurance1ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance1AlbumPermissionConsumer(this, dialog) as Consumer<Boolean>)
        }
    }

    /**
     * Three parent hops reach the activity: Insurance1AlbumListener, then Insurance1ClickListener,
     * then DriverAuditEditActivity.
     */
    private class Insurance1AlbumPermissionConsumer constructor(val parent: Insurance1AlbumListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                // A null result throws here. A denial ends the flow without a message and leaves
                // the slot unchanged.
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                            .attach(this).subscribe(Insurance1AlbumUriConsumer(this@Insurance1AlbumPermissionConsumer) as Consumer<Uri>, Insurance1AlbumErrorConsumer(this@Insurance1AlbumPermissionConsumer) as Consumer<Throwable>)
                }
            }
        }
    }

    private class Insurance1AlbumUriConsumer constructor(val parent: Insurance1AlbumPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            // Four parent hops are needed here, one more than in the permission consumer.
            parent.parent.parent.parent.run {
                // A fresh entity holding only localUri replaces any earlier pick for this slot, so
                // nothing from a previous selection carries over.
                sInsurance1 = PictureEntity().apply { localUri = uri }
                // The preview is read back from the stored entity, so the view shows what
                // sInsurance1 holds.
                asImageInto(sInsurance1!!.localUri, findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
            }
        }
    }

    /**
     * Picker errors are only shown as a toast. sInsurance1 keeps its previous value.
     */
    private class Insurance1AlbumErrorConsumer constructor(val parent: Insurance1AlbumPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * The camera path also asks for CAMERA, on top of the storage permissions the album path
     * requests.
     */
    private class Insurance1CameraListener constructor(val parent: Insurance1ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance1CameraPermissionConsumer(this, dialog) as Consumer<Boolean>)
        }
    }

    private class Insurance1CameraPermissionConsumer constructor(val parent: Insurance1CameraListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                            .attach(this).subscribe(Insurance1CameraUriConsumer(this@Insurance1CameraPermissionConsumer) as Consumer<Uri>, Insurance1CameraErrorConsumer(this@Insurance1CameraPermissionConsumer) as Consumer<Throwable>)
                }
            }
        }
    }

    private class Insurance1CameraUriConsumer constructor(val parent: Insurance1CameraPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                // Same replacement as the album path, so whichever source finished last owns slot
                // 1.
                sInsurance1 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance1!!.localUri, findViewById<RatioImageView>(R.id.vInsurance1), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance1CameraErrorConsumer constructor(val parent: Insurance1CameraPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * Mirrors the slot 1 chain but writes sInsurance2 and vInsurance2. Changes to one chain must
     * be copied to the other.
     */
    private class Insurance2ClickListener constructor(val parent: DriverAuditEditActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            SheetDialog.Builder(parent)
                    .addMenu("从相册中选择", Insurance2AlbumListener(this) as DialogInterface.OnClickListener)
                    .addMenu("拍一张", Insurance2CameraListener(this) as DialogInterface.OnClickListener)
                    .create().show()
        }
    }

    private class Insurance2AlbumListener constructor(val parent: Insurance2ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance2AlbumPermissionConsumer(this, dialog) as Consumer<Boolean>)
        }
    }

    private class Insurance2AlbumPermissionConsumer constructor(val parent: Insurance2AlbumListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).queryAlbum()
                            .attach(this).subscribe(Insurance2AlbumUriConsumer(this@Insurance2AlbumPermissionConsumer) as Consumer<Uri>, Insurance2AlbumErrorConsumer(this@Insurance2AlbumPermissionConsumer) as Consumer<Throwable>)
                }
            }
        }
    }

    private class Insurance2AlbumUriConsumer constructor(val parent: Insurance2AlbumPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                // Replaces any earlier slot 2 pick, as in the slot 1 consumers.
                sInsurance2 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance2!!.localUri, findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance2AlbumErrorConsumer constructor(val parent: Insurance2AlbumPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    private class Insurance2CameraListener constructor(val parent: Insurance2ClickListener) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            requestPermissions(parent.parent, arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"), Insurance2CameraPermissionConsumer(this, dialog) as Consumer<Boolean>)
        }
    }

    private class Insurance2CameraPermissionConsumer constructor(val parent: Insurance2CameraListener, private val dialog: DialogInterface) : Consumer<Boolean> {
        override fun accept(granted: Boolean?) {
            // the menu dialog is closed whether or not the permissions were granted
            dialog.dismiss()
            parent.parent.parent.run {
                if (granted!!) {
                    RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight).takeCamera()
                            .attach(this).subscribe(Insurance2CameraUriConsumer(this@Insurance2CameraPermissionConsumer) as Consumer<Uri>, Insurance2CameraErrorConsumer(this@Insurance2CameraPermissionConsumer) as Consumer<Throwable>)
                }
            }
        }
    }

    private class Insurance2CameraUriConsumer constructor(val parent: Insurance2CameraPermissionConsumer) : Consumer<Uri> {
        override fun accept(uri: Uri?) {
            parent.parent.parent.parent.run {
                // Camera and album results share slot 2, so the latest one wins.
                sInsurance2 = PictureEntity().apply { localUri = uri }
                asImageInto(sInsurance2!!.localUri, findViewById<RatioImageView>(R.id.vInsurance2), GlideOptions.CenterCrop, null)
            }
        }
    }

    private class Insurance2CameraErrorConsumer constructor(val parent: Insurance2CameraPermissionConsumer) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            parent.parent.parent.parent.run {
                toastPicSubscribeUnhandledError(error)
            }
        }
    }

    /**
     * Every compressed path is uploaded with the same token info given at construction. It returns
     * an Observable, so it is meant for a flatMap-style operator rather than map.
     */
    private class UploadFunction constructor(private val info: PictureUploadTokenInfo) : Function<String, Observable<String>> {
        override fun apply(compressedUrl: String): Observable<String> {
            return PictureHelper.upload(compressedUrl, info)
        }
    }

    class RefreshUserObserver : SimpleObserver<GuideInfo, GuideInfo>() {
        override fun onSuccess(o: GuideInfo) {
        }
    }
}
