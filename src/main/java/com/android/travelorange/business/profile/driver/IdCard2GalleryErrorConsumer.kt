/*
 * Error path of the second ID card gallery pick: passes the throwable and the activity, reached
 * through three parent links, to toastPicSubscribeUnhandledError.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class IdCard2GalleryErrorConsumer(private val parent: IdCard2GalleryPermissionConsumer) : Consumer<Throwable> {
    override fun accept(it: Throwable) = toastPicSubscribeUnhandledError(parent.parent.parent.activity, it)
}
