/*
 * Reports a failed camera capture or crop by passing the error to the group edit activity's toast
 * helper.
 */
package com.android.travelorange.business.group

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class CameraErrorConsumer(val outer: CameraPermissionConsumer) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        outer.outer.outer.outer.toastPicSubscribeUnhandledError(e)
    }
}
