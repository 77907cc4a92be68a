package com.android.travelorange.view.imagecropper

import android.app.Activity
import android.app.Fragment
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import io.reactivex.Observable
import java.io.File

/**
 * Picks pictures with the system album or camera app. Each picture is copied into the cache
 * folder, so the emitted Uris are file Uris whose path can be read as a file. A cancelled pick
 * completes without emitting.
 */
class RxImagePicker(private val activity: Activity) {

    fun setTranslucentStatusHeight(height: Int) = this

    fun queryAlbum(): Observable<Uri> = queryMulti(1).map { it[0] }

    fun queryMulti(count: Int): Observable<List<Uri>> =
            pick(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1), null)
                    .map { it.take(count) }

    fun takeCamera(): Observable<Uri> {
        val output = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
        return pick(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output), output).map { it[0] }
    }

    /**
     * The picture cut to the middle part of the width:height shape and scaled to that size.
     * The title and circle belong to a cropping screen; the system apps show their own.
     */
    fun queryAlbum(title: String, width: Int, height: Int, circle: Boolean): Observable<Bitmap> = queryAlbum().map { crop(it, width, height) }

    fun takeCamera(title: String, width: Int, height: Int, circle: Boolean): Observable<Bitmap> = takeCamera().map { crop(it, width, height) }

    private fun pick(intent: Intent, output: Uri?): Observable<List<Uri>> = Observable.create { emitter ->
        val fragment = ResultFragment()
        fragment.retainInstance = true
        fragment.callback = { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                val clip = data?.clipData
                val picked = if (output != null) listOf(output) else if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
                emitter.onNext(picked.map { copy(it) })
            } else if (output != null) {
                activity.contentResolver.delete(output, null, null)
            }
            emitter.onComplete()
        }
        activity.fragmentManager.beginTransaction().add(fragment, null).commit()
        activity.fragmentManager.executePendingTransactions()
        fragment.startActivityForResult(intent, 1)
    }

    private fun copy(uri: Uri): Uri {
        val file = File.createTempFile("picked", ".jpg", activity.cacheDir)
        activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    private fun crop(uri: Uri, width: Int, height: Int): Bitmap {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(uri.path, options)
        options.inSampleSize = maxOf(1, minOf(options.outWidth / width, options.outHeight / height))
        options.inJustDecodeBounds = false
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(uri.path, options), width, height)
    }

    /**
     * Receives the picking app's result for the activity, then removes itself.
     */
    class ResultFragment : Fragment() {

        var callback: ((Int, Intent?) -> Unit)? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            callback?.invoke(resultCode, data)
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }
}
