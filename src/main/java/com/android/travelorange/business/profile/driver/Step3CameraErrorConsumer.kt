/*
 * Handles errors from the step-3 camera capture by passing any Throwable to
 * DriverAuditEditActivity's toastPicSubscribeUnhandledError, four parents up.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError

import io.reactivex.functions.Consumer

class Step3CameraErrorConsumer(private val parent: Step3CameraGrantedConsumer) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        parent.parent.parent.parent.toastPicSubscribeUnhandledError(e)
    }
}
