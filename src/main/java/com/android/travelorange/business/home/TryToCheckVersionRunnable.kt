/*
 * Starts the version query tied to the activity and passes the result to VersionCheckObserver,
 * which reaches the activity and todayCheck through this runnable.
 */
package com.android.travelorange.business.home

import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester

class TryToCheckVersionRunnable(val activity: MainActivity, val todayCheck: String) : Runnable {

    override fun run() {
        activity.requester().queryVersion().requestSchedulers().attach(activity).subscribe(VersionCheckObserver(this))
    }
}
