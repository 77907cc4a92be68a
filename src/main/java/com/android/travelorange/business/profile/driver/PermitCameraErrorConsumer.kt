/*
 * Receives any error from the permit camera stream and hands it to the activity's
 * toastPicSubscribeUnhandledError, reaching the activity through three outer links.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class PermitCameraErrorConsumer(private val outer: PermitCameraPermissionConsumer)
    : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        outer.outer.outer.activity.toastPicSubscribeUnhandledError(e)
    }
}
