/*
 * Turns any error from the camp-licence camera picker into a toast, using the activity's shared
 * picture-error helper.
 */
package com.android.travelorange.business.profile.driver

import com.android.travelorange.toastPicSubscribeUnhandledError

import io.reactivex.functions.Consumer

class CampLicenceCameraErrorConsumer(private val permission: CampLicenceCameraPermissionConsumer) :
    Consumer<Throwable> {

    override fun accept(e: Throwable) {
        permission.menu.sheet.activity.toastPicSubscribeUnhandledError(e)
    }
}
