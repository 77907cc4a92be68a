/*
 * Handles the upload-token response for one picture. Given the token, it compresses the local
 * image, uploads it through UploadFunction on the io scheduler, and stores the returned url in the
 * publisher's pictureEntity. It then emits that entity once and completes. Failures from either
 * the token request or the upload are passed to the subscriber's onError.
 */
package com.android.travelorange.business.profile.driver

import android.net.Uri
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscriber

class UploadObserver(
        private val publisher: UploadPublisher<*>,
        private val uri: Uri,
        private val subscriber: Subscriber<in PictureEntity>
) : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {

    override fun onSuccess(token: PictureUploadTokenInfo) {
        PictureHelper
                .compress(uri)
                .flatMap(DriverAuditEditActivity.UploadFunction(token))
                .subscribeOn(Schedulers.io())
                .subscribe({ url ->
                    publisher.pictureEntity.uri = Uri.parse(url)
                    // Once localUri is cleared, UploadBatchSource's filter skips this entity, so a
                    // later batch run will not upload it again.
                    publisher.pictureEntity.localUri = null // clear local uri

                    subscriber.onNext(publisher.pictureEntity)
                    subscriber.onComplete()

                }, { error -> subscriber.onError(error) })
    }

    override fun onError(e: Throwable) {
        // The base handling runs first, and the error is then forwarded so the downstream
        // subscriber also terminates.
        super.onError(e)
        subscriber.onError(e)
    }
}
