/*
 * Emits, in list order, each non-null entry whose localUri is set, then completes; null entries
 * and entries without a localUri are skipped.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.view.PictureEntity
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class UploadBatchSource<T>(
       private val localList: List<PictureEntity?>
) : FlowableOnSubscribe<PictureEntity> {

    override fun subscribe(s: FlowableEmitter<PictureEntity>) {
        localList
                .filter { it?.localUri != null }
                .forEach { s.onNext(it!!) }

        s.onComplete()
    }
}
