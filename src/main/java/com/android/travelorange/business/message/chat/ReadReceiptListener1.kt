/*
 * Forwards each read receipt the RongIM client delivers to the app event bus as
 * MESSAGE_RECEIVED_READ_NTF, passing the message itself. Receipt requests and receipt responses
 * are accepted but have no effect.
 */
package com.android.travelorange.business.message.chat

import com.android.travelorange.Bus
import com.android.travelorange.postEvent

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

class ReadReceiptListener1 : RongIMClient.ReadReceiptListener {

    override fun onReadReceiptReceived(message: Message) {
        postEvent(Bus.MESSAGE_RECEIVED_READ_NTF, message)
    }

    override fun onMessageReceiptRequest(conversationType: Conversation.ConversationType, targetId: String, messageUId: String) {

    }

    override fun onMessageReceiptResponse(conversationType: Conversation.ConversationType, targetId: String, messageUId: String, responses: HashMap<String, Long>) {

    }
}
