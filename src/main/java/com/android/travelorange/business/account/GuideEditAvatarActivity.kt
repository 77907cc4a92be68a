/*
 * Lets the user replace their avatar by picking an album picture or taking a photo, previewing it,
 * uploading it and saving the uploaded URL to their profile. A click on vUpload opens a two-entry
 * sheet, and each entry asks for permissions before RxImagePicker returns a bitmap cropped to the
 * preview's size. That bitmap is stored in bmpAvatar and a delayed upload() runs. upload() fetches
 * an upload token, then compresses and uploads the bitmap. saveProperty() writes the URL and hands
 * it back to the caller under "pictureUrl".
 */
package com.android.travelorange.business.account

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.requestPermissions
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.guide_edit_avatar_activity.*

@SuppressLint("InlinedApi")
class GuideEditAvatarActivity : BaseActivity() {
    // Latest picked bitmap, set in both picker callbacks just before upload is scheduled; upload()
    // dereferences it with !!, so it must be set before upload() runs.
    var bmpAvatar: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_edit_avatar_activity)

        // A null or empty "pictureUrl" extra leaves the layout's default preview in place;
        // otherwise Glide loads the current avatar into vPreview.
        intent.getStringExtra("pictureUrl")?.also { if (it.isNotEmpty()) Glide.with(this).load(it).into(vPreview) }
        vUpload.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog, _ ->
                        requestPermissions(arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer<Boolean> {
                            // The dialog closes whether or not the permissions were granted; the
                            // picker only opens when the Boolean result is true, and a refusal
                            // ends the flow silently.
                            dialog.dismiss()
                            if (it) {
                                // The picker is given the preview's current width and height, so
                                // the returned bitmap fits vPreview; attach(this) ties the
                                // subscription to this activity.
                                RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .queryAlbum("设置生活照", vPreview.width, vPreview.height, true)
                                        .attach(this)
                                        .subscribe({
                                            bmpAvatar = it
                                            vPreview.setImageBitmap(bmpAvatar)
                                            // The upload runs through asyncTask with a delay of
                                            // 1000 rather than inline inside the picker callback.
                                            asyncTask(Runnable { upload() }, 1000)
                                        }, { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                    })
                    .addMenu("拍一张", DialogInterface.OnClickListener { dialog, _ ->
                        requestPermissions(arrayOf(
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer<Boolean> {
                            dialog.dismiss()
                            if (it) {
                                // The camera path asks for CAMERA as well as storage access;
                                // otherwise it mirrors the album path step for step.
                                RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .takeCamera("设置生活照", vPreview.width, vPreview.height, true)
                                        .attach(this)
                                        .subscribe({
                                            bmpAvatar = it
                                            vPreview.setImageBitmap(bmpAvatar)
                                            asyncTask(Runnable { upload() }, 1000)
                                        }, { toastPicSubscribeUnhandledError(it) })
                            }
                        })
                    })
                    .create().show()
        }
    }

    // Two chained requests: the upload token must arrive before the picture can be sent, because
    // PictureHelper.upload needs it.
    private fun upload() {
        requester().queryUploadToken()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {
                        // The compressed picture is uploaded with the token, and the resulting URL
                        // string feeds saveProperty; an error in either step shows the picture
                        // error toast and stops the chain.
                        PictureHelper.compress(bmpAvatar!!)
                                .flatMap { PictureHelper.upload(it, o) }
                                .requestSchedulers()
                                .attach(this@GuideEditAvatarActivity)
                                .subscribe({ saveProperty(it) }, { toastPicSubscribeUnhandledError(it) })
                    }
                }.ui(ReqUi().sneaker(this, "上传头像中", "上传头像中")))
    }

    fun saveProperty(uploadedUrl: String) {
        // Only the "icon" property is sent, so this request changes just the avatar field of the
        // person's info.
        val modified = ObjPropertiesEditor.editBuild().append("icon", uploadedUrl).create()
        requester().editPersonInfo(modified)
                .attach(this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // Returns the new URL under the same "pictureUrl" key that onCreate reads,
                        // so the caller can pass it back in when it opens this screen again.
                        setResultAndFinish(
                                arrayOf("pictureUrl"),
                                arrayOf(uploadedUrl))
                    }
                }.ui(ReqUi().sneaker(this@GuideEditAvatarActivity, "我的头像设置中", "我的头像设置完成")))
    }
}
