/*
 * Handles the update button: it closes the dialog and requests the phone state and storage write
 * permissions. The outcome goes to InstallPermissionConsumer, which starts the download or the
 * install-permission flow.
 */
package com.android.travelorange.business.home

import android.Manifest
import android.content.DialogInterface
import com.android.travelorange.requestPermissions
import com.android.travelorange.api.resp.VersionInfo

class UpdateClickListener(val versionInfo: VersionInfo, val observer: VersionCheckObserver) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        observer.runnable.activity.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), InstallPermissionConsumer(this))

    }
}
