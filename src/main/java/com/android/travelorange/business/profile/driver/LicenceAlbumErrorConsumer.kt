/*
 * Receives any error from the licence album picker stream and hands it to the activity's
 * toastPicSubscribeUnhandledError, reaching the activity through three outer links.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class LicenceAlbumErrorConsumer(private val outer: LicenceAlbumPermissionConsumer)
    : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        outer.outer.outer.activity.toastPicSubscribeUnhandledError(e)
    }
}
