/*
 * Error callback for UploadTokenObserver's compress and upload chain, reaching GroupEditActivity
 * as observer.activity. It keeps a stored message or sets the default, uses the no-network text
 * when Candy.hasNetwork() is false, and enables vSubmit again.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Candy
import com.garbelor.guide.question.R

import io.reactivex.functions.Consumer

class UploadTokenErrorConsumer(private val observer: UploadTokenObserver): Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        val activity = observer.activity
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "团头像设置失败"
        }
        val message = if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"
        activity.notifyRequestingMessageChange(message, true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
