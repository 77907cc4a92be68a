/*
 * Stores the uploaded avatar address on GroupTemplateCreateActivity before calling
 * requestCreateTemplate, so that request sees the address.
 */
package com.android.travelorange.business.group

import io.reactivex.functions.Consumer

class UploadResultConsumer(private val activity: GroupTemplateCreateActivity) : Consumer<String> {
    override fun accept(uploadedUrl: String) {
        activity.uploadedAvatarUrl = uploadedUrl
        activity.requestCreateTemplate()
    }
}
