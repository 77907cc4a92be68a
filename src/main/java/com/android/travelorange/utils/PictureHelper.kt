/*
 * Compresses local images with the Tiny library and uploads files to Qiniu storage, exposing each
 * step as an RxJava Observable that emits a single path or URL. Three compress overloads accept a
 * Uri, a file path or a Bitmap and emit the path of the compressed file. Two upload overloads take
 * a Uri or a path plus an upload token and emit the remote URL built from the token's site and the
 * stored key. When a method fails, it shows a toast and ends its stream with onError. By default,
 * upload progress is posted on the event bus.
 */
package com.android.travelorange.utils

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import com.android.travelorange.App
import com.android.travelorange.Bus
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.toast
import com.qiniu.android.common.FixedZone
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.zxy.tiny.Tiny
import io.reactivex.Observable
import java.io.File

class PictureHelper {

    companion object {

        /** The setting guide.upload.host (host:port) points the uploads at another host (the stand-in on this machine). */
        private fun uploadManager() = System.getProperty("guide.upload.host")
                ?.let { UploadManager(Configuration.Builder().zone(FixedZone(arrayOf(it))).useHttps(false).build()) } ?: UploadManager()

        /**
         * Compression starts anew on each subscription because the work sits inside
         * Observable.create. The stream emits the output path once and completes, or it errors
         * with a RuntimeException naming the uri when Tiny reports failure.
         */
        fun compress(uri: Uri): Observable<String> {
            return Observable.create { s ->
                Tiny.getInstance().source(uri).asFile().compress { isSuccess, outfile, t ->
                    try {
                        if (isSuccess) {
                            s.onNext(outfile)
                            s.onComplete()
                        } else {
                            // The library's throwable may be null, hence the safe call; the error
                            // sent downstream is a new RuntimeException, not t.
                            t?.printStackTrace()
                            toast("源文件受损或内存不足导致压缩失败，请重试或换一张\n$uri")
                            s.onError(RuntimeException("PictureHelper uri compress failure $uri"))
                        }
                    } catch (e: Exception) {
                        // Exceptions raised inside the callback become a toast plus onError
                        // instead of escaping into the compression library.
                        e.printStackTrace()
                        toast("图片压缩失败~[${uri.path}]")
                        s.onError(e)
                    }
                }
            }
        }

        /**
         * @param uploadUri 图片地址 不允许网络图片
         */
        fun upload(
            uploadUri: Uri,
            ti: PictureUploadTokenInfo,
            upProgressHandler: UpProgressHandler = UpProgressHandler { _, percent ->
                postEvent(Bus.PICTURE_UPLOADING, uploadUri.path, percent)
            }
        ): Observable<String> {
            // Each subscription builds a new UploadManager through uploadManager(). The file is
            // read from the uri's path, so the uri must point at a local file. The null key leaves
            // the stored name to the server, which is why the key is read back from the response.
            // The upload options pass only the progress handler, with CRC checking off.
            return Observable.create { s ->
                uploadManager().put(
                    File(uploadUri.path),
                    null,
                    ti.token,
                    UpCompletionHandler { _, _, response ->
                        try {
                            val remoteUrl = "http://${ti.site}/${response.getString("key")}"
                            logd("PictureHelper upload resp $remoteUrl ${response.getString("key")}")
                            s.onNext(remoteUrl)
                            s.onComplete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            toast("图片上传失败~[${uploadUri.path}]")
                            s.onError(e)
                        }
                    },
                    UploadOptions(null, null, false, upProgressHandler, null)
                )
            }
        }

        /**
         * @param originUrl 图片地址
         */
        fun compress(originUrl: String): Observable<String> {
            // The flow matches the Uri overload, but the source is a File built from the given
            // path, and the failure toast is raised with Toast.makeText on the application
            // context.
            return Observable.create { s ->
                Tiny.getInstance().source(File(originUrl)).asFile().compress { isSuccess, outfile, t ->
                    try {
                        if (isSuccess) {
                            s.onNext(outfile)
                            s.onComplete()
                        } else {
                            t?.printStackTrace()
                            Toast.makeText(App.get(), "源文件受损或内存不足导致压缩失败，请重试或换一张\n$originUrl", Toast.LENGTH_SHORT)
                                .show()
                            s.onError(RuntimeException("PictureHelper uri compress failure $originUrl"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        toast("图片压缩失败~[${originUrl}]")
                        s.onError(e)
                    }
                }
            }
        }

        /**
         * For a Bitmap source, a success with a null output path is emitted as an empty string.
         * The failure message and exception embed outfile, which may be null there.
         */
        fun compress(originBitmap: Bitmap): Observable<String> {
            return Observable.create { s ->
                Tiny.getInstance().source(originBitmap).asFile().compress { isSuccess, outfile, t ->
                    try {
                        if (isSuccess) {
                            s.onNext(outfile ?: "")
                            s.onComplete()
                        } else {
                            t?.printStackTrace()
                            Toast.makeText(App.get(), "源文件受损或内存不足导致压缩失败，请重试或换一张\n$outfile", Toast.LENGTH_SHORT)
                                .show()
                            s.onError(RuntimeException("PictureHelper bitmap compress failure $outfile"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // This catch-branch toast names no source because a bitmap has no path to
                        // show.
                        toast("图片压缩失败~")
                        s.onError(e)
                    }
                }
            }
        }

        /**
         * @param uploadUrl 图片地址 不允许网络图片
         */
        fun upload(
            uploadUrl: String,
            ti: PictureUploadTokenInfo,
            upProgressHandler: UpProgressHandler = UpProgressHandler { _, percent ->
                postEvent(Bus.PICTURE_UPLOADING, uploadUrl, percent)
            }
        ): Observable<String> {
            // Takes a plain local path and builds the File directly from it. By default it posts
            // that same path with each progress percent on Bus.PICTURE_UPLOADING.
            return Observable.create { s ->
                uploadManager().put(
                    File(uploadUrl),
                    null,
                    ti.token,
                    UpCompletionHandler { _, _, response ->
                        try {
                            // Unlike the Uri overload, a null response is checked first: two
                            // toasts are shown, the stream ends with a NullPointerException, and
                            // the early return skips reading the key.
                            if (response == null) {
                                toast("七牛云(图片)服务器坑爹了")
                                toast("图片上传失败~[${uploadUrl}]")
                                s.onError(NullPointerException("PictureHelper upload[${uploadUrl}] response is null"))
                                return@UpCompletionHandler
                            }
                            val remoteUrl = "http://${ti.site}/${response.getString("key")}"
                            logd("PictureHelper upload resp $remoteUrl ${response.getString("key")}")
                            s.onNext(remoteUrl)
                            s.onComplete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            toast("图片上传失败~[${uploadUrl}]")
                            s.onError(e)
                        }
                    },
                    UploadOptions(null, null, false, upProgressHandler, null)
                )
            }
        }
    }

}
