/*
 * Receives QQ share results for CommunityPostActivity. Only a completed share calls
 * requestShareContent, and only while the activity is still alive; errors and cancels are only
 * logged.
 */
package com.android.travelorange.business.community

import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

/**
 * Tencent分享回调
 *
 */
internal class PostQqShareListener(
    private val activity: CommunityPostActivity
) : IUiListener {

    override fun onComplete(result: Any?) {
        logd(this, "qqShareListener onComplete")
        if (isActivityAlive(activity)) {
            activity.requestShareContent()
        }
    }

    override fun onError(error: UiError?) {
        logd(this, "qqShareListener onError $error")
    }

    override fun onCancel() {
        logd(this, "qqShareListener onCancel")
    }
}
