/*
 * Reports a failed album pick or crop by passing the error to the group edit activity's toast
 * helper.
 */
package com.android.travelorange.business.group

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

class AlbumErrorConsumer(val outer: AlbumPermissionConsumer) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        outer.outer.outer.outer.toastPicSubscribeUnhandledError(e)
    }
}
