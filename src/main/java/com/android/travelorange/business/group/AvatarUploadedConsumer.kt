/*
 * Stores each uploaded avatar URL on the observer's activity, then calls that activity's group
 * update submission.
 */
package com.android.travelorange.business.group

import io.reactivex.functions.Consumer

class AvatarUploadedConsumer(private val observer: UploadTokenObserver): Consumer<String> {

    override fun accept(uploadedUrl: String) {
        observer.activity.uploadedAvatarUrl = uploadedUrl
        observer.activity.submitUpdateGroup2()
    }
}
