/*
 * Runnable that starts the position upload chain: for a logged-in user it queries the group list
 * bound to the activity and passes the result to `TryToUploadPositionObserver`, which reaches the
 * activity through this runnable.
 */
package com.android.travelorange.business.home

import com.android.travelorange.App
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester

internal class TryToUploadPositionRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        val currentUser = App.get().currentUser
        // With no current user nothing is requested, so location setup never begins.
        if (currentUser != null) {
            requester(activity)
                .queryGroupList(0, 1, App.get().currentUser!!.userId, 2)
                .requestSchedulers()
                .attach(activity)
                .subscribe(TryToUploadPositionObserver(this))
        }
    }
}
