/*
 * Reports the result of creating a group itinerary template. Success shows a success message,
 * posts GROUP_TEMPLATE_CHANGED and closes the activity through asyncTask. Failure keeps a message
 * already set on the activity or falls back to the template failure text, shows a no-network text
 * when offline, and enables the submit button again.
 */
package com.android.travelorange.business.group

import android.graphics.Color
import android.widget.TextView
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.postEvent
import com.garbelor.guide.question.R

class CreateTemplateObserver(private val activity: GroupTemplateCreateActivity) : SimpleObserver<GroupInfo, GroupInfo>() {
    override fun onSuccess(info: GroupInfo) {
        activity.notifyRequestingMessageChange("创建成功", true, R.mipmap.sneaker_success)
        postEvent(Bus.GROUP_TEMPLATE_CHANGED)
        activity.asyncTask(Runnable { activity.finish() })
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "行程模板创建失败"
        }
        activity.notifyRequestingMessageChange(
                if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境",
                true,
                R.mipmap.sneaker_failure,
                0xffff6c6c.toInt(),
                Color.WHITE
        )
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
