/*
 * Turns a click into a resend request to the adapter's Callback, passing the holder's status icon,
 * message and bound position; no callback means no action.
 */
package com.android.travelorange.business.message.chat

import android.view.View

class ChatViewHolderResendClickListener(private val holder: ConversationAdapter1.ChatViewHolder) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val cb = holder.adapter.cb
        cb?.onMessageResend(holder.vMsgStatus, holder.mt.message, holder.pos)
    }
}
