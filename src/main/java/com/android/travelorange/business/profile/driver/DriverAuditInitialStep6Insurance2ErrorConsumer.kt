/*
 * Reports an image-picker failure by passing the activity and the error to
 * toastPicSubscribeUnhandledError.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

internal class DriverAuditInitialStep6Insurance2ErrorConsumer(
    private val activity: DriverAuditActivity
) :
    Consumer<Throwable> {
    override fun accept(t: Throwable) {
        toastPicSubscribeUnhandledError(activity, t)
    }
}
