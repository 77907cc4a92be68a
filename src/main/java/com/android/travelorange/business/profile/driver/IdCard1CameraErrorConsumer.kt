/*
 * Reports a failure from the first ID card's camera stream by handing it to the activity's
 * toastPicSubscribeUnhandledError.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

internal class IdCard1CameraErrorConsumer(private val outer: DriverAuditActivity) : Consumer<Throwable> {
    override fun accept(e: Throwable) = outer.toastPicSubscribeUnhandledError(e)
}
