package com.android.travelorange.business.profile.driver

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface
import android.net.Uri
import com.android.travelorange.api.ApiService
import com.android.travelorange.api.attach
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.github.ielse.imagewatcher.ImageWatcherHelper
import io.reactivex.Observable
import io.reactivex.functions.Consumer

/**
 * A picture picked from the album or the camera, still local.
 */
class ImageInfo(val uri: Uri)

class ImageWrapper {
    interface OnImageSelectListener {
        fun onPrepared()
        fun onImageSelected(imageInfo: MutableList<ImageInfo>?)
    }
}

/**
 * Picture sheet of the screen on top: album (up to count pictures) or camera, after the storage
 * (and camera) permissions are granted.
 */
fun ImageWatcherHelper.acquire(count: Int, listener: ImageWrapper.OnImageSelectListener) {
    val activity = ActivityCollector.obtainTop()
    val pick = { dialog: DialogInterface, permissions: Array<String>, query: (RxImagePicker) -> Observable<List<Uri>> ->
        activity.requestPermissions(permissions, Consumer { granted ->
            dialog.dismiss()
            if (granted) {
                listener.onPrepared()
                query(RxImagePicker(activity)).attach(activity).subscribe({ uris ->
                    listener.onImageSelected(uris.map { ImageInfo(it) }.toMutableList())
                }, { activity.toastPicSubscribeUnhandledError(it) })
            }
        })
    }
    SheetDialog.Builder(activity)
            .addMenu("从相册中选择") { dialog, _ -> pick(dialog, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) { it.queryMulti(count) } }
            .addMenu("拍一张") { dialog, _ -> pick(dialog, arrayOf(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)) { it.takeCamera().map { uri -> listOf(uri) } } }
            .create().show()
}

fun ImageWatcherHelper.transferValue(imageInfo: ImageInfo, pictureEntity: PictureEntity) {
    pictureEntity.localUri = imageInfo.uri
}

/**
 * Same sheet as acquire, one picture when single; the picks come back as local PictureEntity.
 */
fun ImageWatcherHelper.startActivity(single: Boolean, onPicked: (List<PictureEntity>) -> Unit) =
        acquire(if (single) 1 else 9, object : ImageWrapper.OnImageSelectListener {
            override fun onPrepared() {
            }

            override fun onImageSelected(imageInfo: MutableList<ImageInfo>?) {
                onPicked(imageInfo!!.map { PictureEntity().apply { localUri = it.uri } })
            }
        })

/**
 * Compresses and uploads one local picture with an upload token; emits its remote address.
 */
fun ApiService.uploadImage(localUri: String): Observable<String> =
        queryUploadToken().flatMap { token ->
            PictureHelper.compress(Uri.parse(localUri)).flatMap { PictureHelper.upload(it, token.data) }
        }
