/*
 * Opens GroupMsg1DetailActivity for any received text-image bubble, passing the message's
 * contentType and id as strings. Unlike the sent-side listener, it does not check the type first.
 */
package com.android.travelorange.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.android.travelorange.business.group.GroupMsg1DetailActivity
import com.android.travelorange.startActivity

class TextImageViewHolder2ClickListener(
    private val group: ViewGroup,
    private val holder: ConversationAdapter1.TextImageViewHolder2
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val msg = (holder.mt.message.content as MsgTextImageMessage)
        group.startActivity(
            GroupMsg1DetailActivity::class.java,
            mapOf(
                "contentType" to msg.contentType.toString(),
                "msgContentInfoId" to msg.id.toString()
            )
        )
    }
}
