/*
 * Handles a group edit result on GroupEditActivity. Success shows a message, posts
 * Bus.GROUP_INFO_CHANGED and hands FinishRunnable to asyncTask. Failure shows the stored or
 * default message, or the no-network text when Candy.hasNetwork() is false, and enables vSubmit
 * again.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.postEvent
import com.garbelor.guide.question.R

class EditGroupObserver(val activity: GroupEditActivity) : SimpleObserver<GroupInfo, GroupInfo>() {

    override fun onSuccess(o: GroupInfo) {
        activity.notifyRequestingMessageChange("团资料已更新", true, R.mipmap.sneaker_success)
        postEvent(Bus.GROUP_INFO_CHANGED)
        activity.asyncTask(FinishRunnable(this))
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "安全提醒发布失败"
        }
        // The step above leaves sneakerResultMessage non-empty, so !! has a value here.
        val message = if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"
        activity.notifyRequestingMessageChange(message, true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
