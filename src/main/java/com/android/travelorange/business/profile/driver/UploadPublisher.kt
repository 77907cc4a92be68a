/*
 * For each subscription, requests an upload token through the activity and hands the response to
 * an UploadObserver. That observer uploads pictureEntity and emits the updated entity to this
 * subscriber.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.view.PictureEntity
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

class UploadPublisher<T>(private val activity: DriverAuditEditActivity,
                         val pictureEntity: PictureEntity
) : Publisher<PictureEntity> {

    override fun subscribe(subscriber: Subscriber<in PictureEntity>) {
        // A null localUri throws here; entities coming from UploadBatchSource always have one,
        // because its filter drops those without it.
        val uri = pictureEntity.localUri!!

        activity.requester()
                .queryUploadToken()
                .requestSchedulers()
                .attach(activity)
                .subscribe(UploadObserver(this,
                        uri,
                        subscriber))
    }
}
