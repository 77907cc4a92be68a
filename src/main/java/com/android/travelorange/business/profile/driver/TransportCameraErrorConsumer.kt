/*
 * Turns any error from the transport camera picker into a toast, using the activity's shared
 * picture-error helper.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError

import io.reactivex.functions.Consumer

class TransportCameraErrorConsumer(private val permission: TransportCameraPermissionConsumer) :
    Consumer<Throwable> {

    override fun accept(e: Throwable) {
        permission.menu.sheet.activity.toastPicSubscribeUnhandledError(e)
    }
}
