/*
 * Stores the uploaded avatar URL on the activity and only then calls requestCreateGroup, so the
 * URL is already set when that call runs.
 */
package com.android.travelorange.business.group

import io.reactivex.functions.Consumer

class AvatarUrlConsumer(private val observer: CreateGroupUploadTokenObserver) : Consumer<String> {

    override fun accept(uploadedUrl: String) {
        observer.activity.uploadedAvatarUrl = uploadedUrl
        observer.activity.requestCreateGroup()
    }
}
