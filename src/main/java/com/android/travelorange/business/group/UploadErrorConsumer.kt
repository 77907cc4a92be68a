/*
 * Error callback for the compress and upload chain that CreateTemplateUploadObserver starts. It
 * shows the stored or default failure message, or the no-network text, and enables vSubmit again.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Candy
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class UploadErrorConsumer(private val activity: GroupTemplateCreateActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "团头像设置失败"
        }
        // The -1 passed below is the same int as the Color.WHITE that CreateTemplateUploadObserver
        // passes.
        activity.notifyRequestingMessageChange(
                if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境",
                true,
                R.mipmap.sneaker_failure,
                0xFFFF6C6C.toInt(),
                -1
        )
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
