/*
 * Reports a failure from the ID card album picking stream by reaching the activity through the
 * permission consumer, the click listener and the pick listener, then handing it the throwable.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class Step1IdCardAlbumErrorConsumer constructor(private val permissionConsumer: Step1IdCardAlbumPermissionConsumer) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        val activity = permissionConsumer.albumClickListener.pickListener.activity
        activity.toastPicSubscribeUnhandledError(e)
    }

}
