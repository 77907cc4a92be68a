/*
 * Handles a failed avatar upload while creating a group: it sets a default failure message if none
 * exists, shows that message in the failure banner and re-enables the submit button so the user
 * can try again.
 */
package com.android.travelorange.business.group

import android.widget.TextView
import com.android.travelorange.Candy
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer

class AvatarUploadErrorConsumer(private val observer: CreateGroupUploadTokenObserver) : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        observer.activity.sneakerResultMessage.isNullOrEmpty().let {
            if (it) {
                observer.activity.sneakerResultMessage = "团头像设置失败"
            }
        }

        // Without a network a no-network notice replaces the stored message; the !! relies on the
        // default set just above.
        val sneakerResultMessage =
            if (Candy.hasNetwork()) observer.activity.sneakerResultMessage!! else "暂无网络环境"

        observer.activity.notifyRequestingMessageChange(sneakerResultMessage, true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        observer.activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
