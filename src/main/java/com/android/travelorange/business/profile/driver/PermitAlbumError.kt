/*
 * Shows any error from the permit album pick as a toast on DriverAuditActivity. It reaches the
 * activity through the granted, click and PermitClick objects in turn.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError
import io.reactivex.functions.Consumer

/**
 * 从相册中选择
 */
internal class PermitAlbumError(private val outer: PermitAlbumGranted) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        outer.outer.outer.outer.toastPicSubscribeUnhandledError(e)
    }
}
