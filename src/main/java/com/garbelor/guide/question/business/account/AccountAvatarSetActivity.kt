/*
 * Lets the user replace their avatar with a picture from the album or the camera, then uploads it
 * and saves it as the profile icon. On create, the current picture from the "pictureUrl" extra is
 * shown. Either menu entry asks for permissions, opens the picker and stores the chosen bitmap in
 * bmpAvatar for preview. A back press then starts upload() instead of leaving: it fetches a token,
 * compresses and uploads the bitmap, and passes the resulting URL to saveProperty. saveProperty
 * writes the URL to the profile and finishes with it as the result.
 */
package com.garbelor.guide.question.business.account

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Toast
import com.bumptech.glide.Glide
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.PictureUploadTokenInfo
import com.garbelor.guide.question.requestPermissions
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.utils.PictureHelper
import com.garbelor.guide.question.view.SheetDialog
import com.garbelor.guide.question.view.imagecropper.RxImagePicker
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.account_avatar_set_activity.*

@SuppressLint("InlinedApi")
class AccountAvatarSetActivity : BaseActivity() {

    // Null means nothing new was picked, so back leaves normally; non-null makes back start the
    // upload. The bitmap is cleared only when compressing or uploading fails.
    var bmpAvatar: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_avatar_set_activity)

        // A missing or empty extra leaves whatever the layout shows in the preview.
        intent.getStringExtra("pictureUrl")?.let {
            if (it.isNotEmpty()) {
                Glide.with(this).load(it).into(vPreview)
            }
        }

        vUpload.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("从相册中选择") { dialog, _ ->
                        requestPermissions(this, arrayOf("android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"), Consumer {
                            // The sheet is dismissed whether or not the permissions were granted;
                            // the picker opens only when the consumer receives true.
                            dialog.dismiss()
                            if (it) {
                                // The crop target uses the preview's size as measured when the
                                // menu is tapped.
                                val helper = RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .queryAlbum("设置生活照", vPreview.width, vPreview.height, true)
                                helper.subscribe(Consumer {
                                    // A later pick overwrites the earlier bitmap, so only the last
                                    // one is uploaded.
                                    bmpAvatar = it
                                    vPreview.setImageBitmap(it)
                                })
                            }
                        })

                    }.addMenu("拍一张") { dialog, _ ->
                        requestPermissions(this, arrayOf("android.permission.CAMERA",
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"), Consumer {
                            dialog.dismiss()
                            if (it) {
                                // Same flow as the album entry, but the camera permission is
                                // requested too.
                                val helper = RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .takeCamera("设置生活照", vPreview.width, vPreview.height, true)
                                helper.subscribe(Consumer {
                                    bmpAvatar = it
                                    vPreview.setImageBitmap(it)
                                })
                            }
                        })

                    }.create().show()
        }
    }


    // A newly picked avatar is uploaded instead of leaving right away
    override fun onBackPressed() {
        // Because let returns Unit, which is non-null, super.onBackPressed runs only when
        // bmpAvatar is null.
        bmpAvatar?.let { upload() } ?: super.onBackPressed()
    }

    private fun upload() {
        ApiServiceImpl.get().queryUploadToken(this, object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {

            override fun onSuccess(o: PictureUploadTokenInfo) {

                // flatMap starts the upload only after compression emits. The work runs on the IO
                // scheduler and results come back on the main thread. Binding to DESTROY drops the
                // callbacks once the activity is destroyed.
                PictureHelper.compress(bmpAvatar!!)
                        .flatMap { p -> PictureHelper.upload(p, o) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(Consumer { saveProperty(it) }, Consumer {
                            // On failure the picture is dropped, so the next back leaves.
                            bmpAvatar = null
                            Toast.makeText(this@AccountAvatarSetActivity, "上传头像失败", Toast.LENGTH_SHORT).show()
                        })
            }

        }.sneaker(this, "上传头像中", "上传头像中"))
    }

    // bmpAvatar is not cleared here, so if saving the profile does not finish the activity, the
    // next back press repeats the whole upload.
    fun saveProperty(uploadedUrl: String) {
        val param = ObjPropertiesEditor.editBuild()
                .append("icon", uploadedUrl)
                .create()
        ApiServiceImpl.get().editPersonInfo(this, param, object : SimpleObserver<EmptyEntity, EmptyEntity>() {

            override fun onSuccess(o: EmptyEntity) {
                // The result uses the same "pictureUrl" key that onCreate reads, so the caller
                // receives the new URL under a name it already handles.
                setResultAndFinish(this@AccountAvatarSetActivity,
                        arrayOf("pictureUrl"),
                        arrayOf(uploadedUrl))
            }

        }.sneaker(this, "我的头像设置中", "我的头像设置完成"))
    }

}
