/*
 * Reports camera picker errors through toastPicSubscribeUnhandledError, reaching the activity
 * through the permission consumer, the camera listener and the click listener.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class EditIdCard1CameraErrorConsumer(private val parent: EditIdCard1CameraPermissionConsumer) : Consumer<Throwable> {
    override fun accept(it: Throwable) = toastPicSubscribeUnhandledError(parent.parent.parent.activity, it)
}
