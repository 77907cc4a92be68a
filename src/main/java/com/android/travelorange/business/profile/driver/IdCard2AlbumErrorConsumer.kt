/*
 * Reports a failure from the second ID card's album picking stream by handing it to the activity's
 * toastPicSubscribeUnhandledError.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

internal class IdCard2AlbumErrorConsumer(private val outer: DriverAuditActivity) : Consumer<Throwable> {
    override fun accept(e: Throwable) = outer.toastPicSubscribeUnhandledError(e)
}
