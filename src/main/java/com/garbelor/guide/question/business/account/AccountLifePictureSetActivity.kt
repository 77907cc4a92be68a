/*
 * Lets the user choose or take a life picture, shows it in the preview, and uploads it when the
 * user presses back. Tapping the upload view opens a sheet with two menus. Each menu asks for
 * storage permissions, and the camera menu also asks for camera permission. It then runs the image
 * picker at the preview's size and keeps the result in bmpLifePicture. On back, if a picture is
 * pending, the activity fetches an upload token, compresses and uploads the picture off the main
 * thread, saves the returned URL as "lifeIcon" and finishes with that URL as its result.
 */
package com.garbelor.guide.question.business.account

import android.Manifest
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
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.requestPermissions
import com.garbelor.guide.question.utils.PictureHelper
import com.garbelor.guide.question.view.SheetDialog
import com.garbelor.guide.question.view.imagecropper.RxImagePicker
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.account_life_picture_set_activity.*

@SuppressLint("InlinedApi")
class AccountLifePictureSetActivity : BaseActivity() {

    // Picture chosen in this session. Null means there is nothing new to upload, so back exits
    // normally. Either picker menu sets it, and a failed upload clears it.
    private var bmpLifePicture: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_life_picture_set_activity)

        // 我的生活照
        intent.getStringExtra("pictureUrl")?.let {
            // A missing or empty "pictureUrl" extra leaves the preview unchanged.
            if (it.isNotEmpty()) Glide.with(this).load(it).into(vPreview)
        }

        vUpload.setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("从相册中选择") { dialog, _ ->
                        requestPermissions(this,
                                arrayOf(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), Consumer { permit ->
                            dialog.dismiss()
                            // The sheet is dismissed whether or not permission was granted, and
                            // the picker starts only when permit is true. The preview's current
                            // width and height are passed as the crop size, so the result matches
                            // the view.
                            if (permit) RxImagePicker(this)
                                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                    .queryAlbum("设置生活照", vPreview.width, vPreview.height, false)
                                    .subscribe(Consumer {
                                        // A later pick replaces the earlier bitmap, so only the
                                        // most recent picture is uploaded.
                                        bmpLifePicture = it
                                        vPreview.setImageBitmap(it)
                                    })
                        })
                    }
                    .addMenu("拍一张") { dialog, _ ->
                        requestPermissions(this,
                                arrayOf(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ), Consumer { permit ->
                            dialog.dismiss()
                            if (permit) RxImagePicker(this)
                                    .setTranslucentStatusHeight(Candy.getStatusBarHeight())
                                    .takeCamera("设置生活照", vPreview.width, vPreview.height, false)
                                    .subscribe(Consumer {
                                        bmpLifePicture = it
                                        vPreview.setImageBitmap(it)
                                    })
                        })
                    }
                    .create().show()
        }
    }

    override fun onBackPressed() {
        // While a picture is pending, back does not leave. On success, saveProperty closes the
        // screen. If the upload fails, the field is cleared, so the next back press exits.
        if (bmpLifePicture != null) upload() else super.onBackPressed()
    }

    // 上传照片
    private fun upload() {
        // The token request comes first because the upload step needs the returned
        // PictureUploadTokenInfo.
        ApiServiceImpl.get().queryUploadToken(this,
                object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {
                        // flatMap chains compression and upload so the uploaded URL reaches
                        // saveProperty. Both steps run on the io scheduler and results arrive on
                        // the main thread. Binding to DESTROY ends the chain if the activity is
                        // destroyed mid-upload.
                        PictureHelper.compress(bmpLifePicture!!)
                                .flatMap { path -> PictureHelper.upload(path, o) }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                                .subscribe({ saveProperty(it) }, {
                                    // On failure the picture is dropped, so the next back leaves.
                                    bmpLifePicture = null
                                    Toast.makeText(this@AccountLifePictureSetActivity, "上传生活照失败", Toast.LENGTH_SHORT).show()
                                })
                    }
                }.sneaker(this, "上传生活照中", "上传生活照中"))
    }

    // 保存
    fun saveProperty(uploadedUrl: String) {
        // The uploaded URL is sent as a single "lifeIcon" property edit.
        val editor = ObjPropertiesEditor.editBuild().append("lifeIcon", uploadedUrl).create()
        ApiServiceImpl.get().editPersonInfo(this, editor,
                object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // Returns the new URL under the same "pictureUrl" key this screen reads on
                        // entry, so the caller can show the updated picture.
                        setResultAndFinish(arrayOf("pictureUrl"), arrayOf(uploadedUrl))
                    }
                }.sneaker(this, "我的生活照设置中", "我的生活照设置完成"))
    }

}
