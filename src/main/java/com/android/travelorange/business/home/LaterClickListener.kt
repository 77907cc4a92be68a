/*
 * Handles the postpone button of the update dialog: it closes the dialog and saves today's check
 * value under daily_check_version in the account preferences.
 */
package com.android.travelorange.business.home

import android.content.DialogInterface
import com.android.travelorange.spWrite
import com.android.travelorange.api.resp.VersionInfo

class LaterClickListener(val versionInfo: VersionInfo, val observer: VersionCheckObserver) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        versionInfo.spWrite("account", "daily_check_version", observer.runnable.todayCheck)
    }
}
