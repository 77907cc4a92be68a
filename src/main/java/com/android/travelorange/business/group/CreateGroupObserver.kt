/*
 * Handles the response to saving a group for GroupCreateActivity. Success replaces createdGroup
 * with the returned groupObj, shows a success message and schedules NavigateAfterSaveTask through
 * asyncTask with a delay argument of 1000.
 */
package com.android.travelorange.business.group

import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.asyncTask
import com.garbelor.guide.question.R

class CreateGroupObserver(val activity: GroupCreateActivity)
    : SimpleObserver<GroupInfo, GroupInfo>() {

    override fun onSuccess(o: GroupInfo) {
        // Must be read before createdGroup is replaced below, since a set value means an update
        // and a null value means a create.
        val sneakerResultMessage =
            if (activity.createdGroup != null) "团资料已更新" else "创建成功"
        activity.createdGroup = o.groupObj

        activity.notifyRequestingMessageChange(sneakerResultMessage, true,
            R.mipmap.sneaker_success)

        activity.asyncTask(NavigateAfterSaveTask(this), 1000)
    }

    override fun onError(e: Throwable) {
        super.onError(e)

        // A message already set on the activity is kept; only an empty one gets the update or
        // create failure text. With no network, a no-network text is shown instead, and the submit
        // button is enabled again for a retry.
        activity.sneakerResultMessage.isNullOrEmpty().let {
            if (it) {
                activity.sneakerResultMessage =
                    if (activity.createdGroup != null) "团资料更新失败" else "创建失败"
            }
        }

        val sneakerResultMessage =
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"

        activity.notifyRequestingMessageChange(sneakerResultMessage, true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
