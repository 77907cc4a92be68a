/*
 * Feeds a Flowable the given pictures one by one, then signals completion.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.view.PictureEntity
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

/**
 * 批量上传source
 */
internal class UploadBatchSource(private val pictureEntityList: List<PictureEntity>) : FlowableOnSubscribe<PictureEntity> {
    override fun subscribe(s: FlowableEmitter<PictureEntity>) {
        // Pictures whose localUri is null are skipped, so an empty or all-null list completes
        // without emitting anything.
        pictureEntityList.filter { it.localUri != null }.forEach {
            s.onNext(it)
        }
        s.onComplete()
    }
}
