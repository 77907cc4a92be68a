/*
 * Uploads one picture by first requesting an upload token, then passing the token response to
 * TripPictureUploadObserver with the file path and the downstream subscriber.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.view.PictureEntity
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

internal class UploadPublisher(private val activity: TripCreateActivity, val pictureEntity: PictureEntity) : Publisher<PictureEntity> {
    override fun subscribe(subscriber: Subscriber<in PictureEntity>) {
        // Throws if localUri is null; UploadBatchSource emits only pictures that have one.
        val url = pictureEntity.localUri!!.path
        requester(activity)
                .queryUploadToken()
                .requestSchedulers()
                .attach(activity)
                .subscribe(TripPictureUploadObserver(this, url, subscriber))
    }
}
