/*
 * Turns local images into remote URLs in two steps, each wrapped as an RxJava Observable. The
 * compress overloads run Tiny on a Uri, a file path or a Bitmap and emit the path of the
 * compressed file. The upload overloads send a file to Qiniu storage with a token from
 * PictureUploadTokenInfo and emit a URL built from the returned key. No state is shared between
 * calls, and each subscription starts its own compression or upload, so a caller usually chains
 * compress into the String upload overload and must handle onError, which every failure path
 * reaches after showing a toast.
 */
package com.garbelor.guide.question.utils

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.garbelor.guide.question.App
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.api.resp.PictureUploadTokenInfo
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.toast
import com.zxy.tiny.Tiny
import io.reactivex.Observable
import java.io.File

class PictureHelper {

    companion object {

        /**
         * Emits one compressed file path and then completes, or signals an error. The emitter is
         * driven from Tiny's callback, so the result arrives when that callback fires rather than
         * during subscribe.
         */
        fun compress(uri: Uri): Observable<String> {
            return Observable
                    .create<String> {
                        Tiny.getInstance().source(uri)
                                .asFile().compress { isSuccess, outfile, t ->
                                    try {
                                        // On failure the cause t may be null. The stream still
                                        // ends with a RuntimeException that names the uri, so
                                        // subscribers always get an error object.
                                        if (isSuccess) {
                                            it.onNext(outfile)
                                            it.onComplete()
                                        } else {
                                            t?.printStackTrace()
                                            toast("源文件受损或内存不足导致压缩失败，请重试或换一张\n${uri}")
                                            it.onError(RuntimeException("PictureHelper uri compress failure $uri"))
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        toast("图片压缩失败~[${uri.path}]")
                                        it.onError(e)
                                    }
                                }
                    }
        }

        /**
         * The default progress handler posts PICTURE_UPLOADING with the Uri's path and the
         * percent, so listeners can match progress to the file they queued.
         */
        fun upload(uploadUri: Uri,
                   ti: PictureUploadTokenInfo,
                   upProgressHandler: UpProgressHandler = UpProgressHandler { key, percent ->
                       postEvent(Bus.PICTURE_UPLOADING,
                               uploadUri.path,
                               percent)
                   }
        ): Observable<String> {
            return Observable
                    .create<String> {
                        val uploadManager = UploadManager()
                        // Only the Uri's path is used to open the File, so this expects a Uri
                        // whose path names a readable file on disk. The key argument is null, so
                        // the stored key is read back from the response rather than chosen here.
                        // The options supply only the progress handler.
                        uploadManager.put(File(uploadUri.path),
                                null,
                                ti.token,
                                { key, info, resp ->
                                    try {
                                        val remoteUrl = "http://${ti.site}/${resp.getString("key")}"
                                        logd("PictureHelper upload resp $remoteUrl ${resp.getString("key")}")
                                        it.onNext(remoteUrl)
                                        it.onComplete()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        toast("图片上传失败~[${uploadUri.path}]")
                                        it.onError(e)
                                    }
                                },
                                UploadOptions(
                                        null,
                                        null,
                                        false,
                                        upProgressHandler,
                                        null
                                ))
                    }
        }

        /**
         * Behaves like the Uri overload but reads a file path directly. Its failure toast is built
         * with the App context instead of the toast helper.
         */
        fun compress(originUrl: String): Observable<String> {
            return Observable
                    .create<String> {
                        Tiny.getInstance().source(File(originUrl))
                                .asFile().compress { isSuccess, outfile, t ->
                                    try {
                                        if (isSuccess) {
                                            it.onNext(outfile)
                                            it.onComplete()
                                        } else {
                                            t?.printStackTrace()
                                            Toast.makeText(
                                                    App.get(),
                                                    "源文件受损或内存不足导致压缩失败，请重试或换一张\n$originUrl",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                            // The error message carries the original path, so logs
                                            // show which file could not be compressed.
                                            it.onError(RuntimeException("PictureHelper uri compress failure $originUrl"))
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        toast("图片压缩失败~[$originUrl]")
                                        it.onError(e)
                                    }
                                }
                    }
        }

        /**
         * Compresses an in-memory Bitmap, so the emitted path points to a new file written by
         * Tiny.
         */
        fun compress(originBitmap: Bitmap): Observable<String> {
            return Observable
                    .create<String> {
                        Tiny.getInstance().source(originBitmap)
                                .asFile().compress { isSuccess, outfile, t ->
                                    try {
                                        if (isSuccess) {
                                            // A null output path is emitted as an empty string,
                                            // because RxJava 2 rejects null items in onNext.
                                            it.onNext(outfile ?: "")
                                            it.onComplete()
                                        } else {
                                            t?.printStackTrace()
                                            Toast.makeText(
                                                    App.get(),
                                                    "源文件受损或内存不足导致压缩失败，请重试或换一张\n$outfile",
                                                    Toast.LENGTH_SHORT)
                                                    .show()
                                            it.onError(RuntimeException("PictureHelper bitmap compress failure $outfile"))
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        toast("图片压缩失败~")
                                        it.onError(e)
                                    }
                                }
                    }
        }

        /**
         * Same flow as the Uri upload, but progress events carry the path string exactly as it was
         * passed in. This is the overload that takes compress output directly.
         */
        fun upload(uploadUrl: String,
                   ti: PictureUploadTokenInfo,
                   upProgressHandler: UpProgressHandler = UpProgressHandler { key, percent ->
                       postEvent(Bus.PICTURE_UPLOADING,
                               uploadUrl,
                               percent)
                   }
        ): Observable<String> {
            return Observable
                    .create<String> {
                        val uploadManager = UploadManager()
                        // The path string is opened as a File as given, so it must point to an
                        // existing local file.
                        uploadManager.put(File(uploadUrl),
                                null,
                                ti.token,
                                { key, info, resp ->
                                    try {
                                        // Builds the remote URL from site and key the same way as
                                        // the Uri overload, and emits it once before completing.
                                        val remoteUrl = "http://${ti.site}/${resp.getString("key")}"
                                        logd("PictureHelper upload resp $remoteUrl ${resp.getString("key")}")
                                        it.onNext(remoteUrl)
                                        it.onComplete()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        toast("图片上传失败~[${uploadUrl}]")
                                        it.onError(e)
                                    }
                                },
                                UploadOptions(
                                        null,
                                        null,
                                        false,
                                        upProgressHandler,
                                        null
                                ))
                    }
        }

    }

}
