/*
 * Closes the audit reward dialog when it is clicked, then opens the audit screen using the main
 * activity held by the tip runnable.
 */
package com.android.travelorange.business.home

import android.app.Dialog
import com.android.travelorange.startActivity
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.ProfileAuditRewardDialog

class AuditRewardCallback(val tip: AuditTipRunnable) : ProfileAuditRewardDialog.Callback {


    override fun onClick(dialog: Dialog) {
        dialog.dismiss()
        tip.activity.startActivity(AuditActivity::class.java)
    }
}
