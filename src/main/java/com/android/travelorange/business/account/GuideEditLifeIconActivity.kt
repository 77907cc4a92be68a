/*
 * Lets a guide pick a life photo from the album or the camera, shows it in the preview, and then
 * saves it to their profile. Each picker branch first asks for permissions, then stores the
 * returned bitmap in bmpLifePicture and schedules upload(). upload() requests an upload token,
 * then compresses and uploads the bitmap. It passes the uploaded URL to saveProperty(), which
 * writes it to the profile and finishes the activity with that URL as the result. The bitmap has
 * to be stored before upload() runs, because upload() reads it with a non-null assertion.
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
import kotlinx.android.synthetic.main.guide_edit_life_icon_activity.*

@SuppressLint("InlinedApi")
/**
 * 上传/设置生活照
 */
class GuideEditLifeIconActivity : BaseActivity() {

    // Set only by the two picker success callbacks, each of which assigns it before scheduling
    // upload(). If upload() ran while this was still null, the !! in upload() would throw.
    internal var bmpLifePicture: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_edit_life_icon_activity)

        // An existing picture URL may be passed in. If it is null or empty, the preview stays as
        // laid out and nothing is loaded.
        val pictureUrl = intent.getStringExtra("pictureUrl")
        if (pictureUrl != null && pictureUrl.isNotEmpty()) {
            Glide.with(this).load(pictureUrl).into(vPreview)
        }

        // Both menu entries follow the same flow. Request permissions, dismiss the sheet once the
        // result arrives, and continue only if every permission was granted.
        vUpload.setOnClickListener {
            val dialog = SheetDialog.Builder(this)
                    .addMenu("从相册中选择", DialogInterface.OnClickListener { dialogInterface, i ->
                        requestPermissions(
                                this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer<Boolean> { allGranted ->
                                    dialogInterface.dismiss()
                                    // If any permission is denied, the sheet is still dismissed
                                    // but no picker opens.
                                    if (allGranted) {
                                        // The preview view's current width and height are passed
                                        // to the picker along with the status bar height.
                                        RxImagePicker(this)
                                                .setTranslucentStatusHeight(Candy.statusBarHeight)
                                                .queryAlbum("设置生活照", vPreview.width, vPreview.height, false)
                                                .attach(this)
                                                .subscribe(Consumer { bmp ->
                                                    bmpLifePicture = bmp
                                                    vPreview.setImageBitmap(bmp)
                                                    // Shows the picked bitmap right away, then starts
                                                    // the upload chain after a 1000 ms delay.
                                                    asyncTask(Runnable { upload() }, 1000)
                                                }, Consumer { e ->
                                                    toastPicSubscribeUnhandledError(e)
                                                })
                                    }
                                })
                    })
                    .addMenu("拍一张", DialogInterface.OnClickListener { dialogInterface, i ->
                        requestPermissions(
                                this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                Consumer<Boolean> { allGranted ->
                                    dialogInterface.dismiss()
                                    // Same as the album branch, except CAMERA is also required and
                                    // takeCamera replaces queryAlbum.
                                    if (allGranted) {
                                        RxImagePicker(this)
                                                .setTranslucentStatusHeight(Candy.statusBarHeight)
                                                .takeCamera("设置生活照", vPreview.width, vPreview.height, false)
                                                .attach(this)
                                                .subscribe(Consumer { bmp ->
                                                    bmpLifePicture = bmp
                                                    vPreview.setImageBitmap(bmp)
                                                    asyncTask(Runnable { upload() }, 1000)
                                                }, Consumer { e ->
                                                    toastPicSubscribeUnhandledError(e)
                                                })
                                    }
                                })
                    })
                    .create()
            dialog.show()
        }
    }

    internal fun upload() {// 申请上传token > 压缩并上传图片 > 编辑生活照 > 返回相关页面

        // A failure of the token request goes to the SimpleObserver and its progress UI.
        // Compression or upload failures are reported through the toast consumer below.
        requester(this).queryUploadToken()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {
                        // flatMap ensures the upload starts only after compression has produced
                        // its result, and it sends that result with the token info. saveProperty()
                        // runs only when the upload succeeds.
                        PictureHelper.compress(bmpLifePicture!!)
                                .flatMap { compressedUrl -> PictureHelper.upload(compressedUrl, o) }
                                .requestSchedulers()
                                .attach(this@GuideEditLifeIconActivity)
                                .subscribe(Consumer { uploadedUrl -> saveProperty(uploadedUrl) }, Consumer { e -> toastPicSubscribeUnhandledError(e) })
                    }
                }.ui(ReqUi().sneaker(this, "上传生活照中", "上传生活照中")))
    }

    internal fun saveProperty(uploadedUrl: String) {
        // The update carries a single field, lifeIcon, set to the uploaded URL.
        val update = ObjPropertiesEditor.editBuild().append("lifeIcon", uploadedUrl).create()
        requester(this).editPersonInfo(update)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        // The result uses the same "pictureUrl" key that onCreate reads. A caller
                        // can therefore pass the returned URL back in to preload the preview.
                        setResultAndFinish(arrayOf("pictureUrl"), arrayOf(uploadedUrl))
                    }
                }.ui(ReqUi().sneaker(this, "我的生活照设置中", "我的生活照设置完成")))
    }

}
