/*
 * Reports a failure from the camp licence camera stream by reaching the activity through the
 * permission consumer, the click listener and the pick listener, then handing it the throwable.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class Step2CampCameraErrorConsumer constructor(private val permissionConsumer: Step2CampCameraPermissionConsumer) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        val activity = permissionConsumer.cameraClickListener.pickListener.activity
        activity.toastPicSubscribeUnhandledError(e)
    }

}
