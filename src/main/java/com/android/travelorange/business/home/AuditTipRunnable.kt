/*
 * Shows the audit reward dialog on the main activity, but only when the current user exists, has
 * normal status and has filled in a non-empty invitation code.
 */
package com.android.travelorange.business.home

import com.android.travelorange.App
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.profile.ProfileAuditRewardDialog

class AuditTipRunnable(val activity: MainActivity) : Runnable {

    override fun run() {
        if (App.get().currentUser != null && GuideInfo.STATUS_NORMAL == App.get().currentUser!!.status && !App.get().currentUser!!.fillInvitationCode.isNullOrEmpty()) {
            // Returns early if the dialog stored on the activity is still showing, so repeated
            // runs do not stack dialogs; the new dialog is stored afterwards for this check.
            if (activity.auditRewardDialog != null && activity.auditRewardDialog!!.isShowing) return
            val dialog = ProfileAuditRewardDialog.Builder(activity).setListener(AuditRewardCallback(this)).create()
            dialog.show()
            activity.auditRewardDialog = dialog
        }
    }
}
