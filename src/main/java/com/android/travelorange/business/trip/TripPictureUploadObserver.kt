/*
 * Runs after an upload token arrives: it compresses the local picture, uploads it with that token,
 * and hands the result to a Reactive Streams subscriber. The resulting URL string is parsed into
 * the shared PictureEntity's uri. That entity is emitted once, followed by completion. Errors from
 * fetching the token, compressing or uploading all end up in the subscriber's onError.
 */
package com.android.travelorange.business.trip

import android.net.Uri
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscriber

internal class TripPictureUploadObserver(
    private val upload: UploadPublisher,
    private val url: String,
    private val subscriber: Subscriber<in PictureEntity>
) : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {

    override fun onSuccess(o: PictureUploadTokenInfo) {
        // PictureUploadMapper chains the upload after compression. The work is subscribed on the
        // io scheduler, so the callbacks below run off the caller's thread.
        PictureHelper.compress(url)
            .flatMap(PictureUploadMapper(o))
            .subscribeOn(Schedulers.io()).subscribe(Consumer { urlStr ->
                upload.pictureEntity.uri = Uri.parse(urlStr)
                subscriber.onNext(upload.pictureEntity)
                subscriber.onComplete()
            }, Consumer { err -> subscriber.onError(err) })
    }

    /**
     * A failed token request never starts the upload, so the subscriber must be told here.
     */
    override fun onError(e: Throwable) {
        super.onError(e)
        subscriber.onError(e)
    }

}
