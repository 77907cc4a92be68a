/*
 * Receives QQ share results for the video screen and logs every callback. Only a completed share
 * calls requestShareContent on the header adapter, and only while the activity is still alive.
 */
package com.android.travelorange.business.community

import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class QqShareListener(private val activity: CommunityVideoActivity) : IUiListener {
    override fun onComplete(o: Any?) {
        logd("qqShareListener onComplete")
        if (activity.isActivityAlive()) {
            activity.contentHeaderAdapter.requestShareContent()
        }
    }

    override fun onError(uiError: UiError?) {
        logd("qqShareListener onError $uiError")
    }

    override fun onCancel() {
        logd("qqShareListener onCancel")
    }
}
