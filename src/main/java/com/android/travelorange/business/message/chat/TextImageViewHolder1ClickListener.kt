/*
 * Routes a click on a sent text-image bubble to a detail screen chosen by the message's
 * contentType. Remind and safety messages open GroupMsg1DetailActivity with contentType and
 * msgContentInfoId. Vote messages open GroupMsgVoteDetailActivity with msgVoteInfoId. Each id is
 * the message id as a string.
 */
package com.android.travelorange.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.android.travelorange.business.group.GroupMsg1DetailActivity
import com.android.travelorange.business.group.GroupMsgVoteDetailActivity
import com.android.travelorange.startActivity

class TextImageViewHolder1ClickListener(
    private val group: ViewGroup,
    private val holder: ConversationAdapter1.TextImageViewHolder1
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast throws if the bound content is not a MsgTextImageMessage. Any contentType other
        // than the three listed is ignored.
        when ((holder.mt.message.content as MsgTextImageMessage).contentType) {
            MsgTextImageMessage.TYPE_REMIND, MsgTextImageMessage.TYPE_SAFETY -> {
                val msg = (holder.mt.message.content as MsgTextImageMessage)
                group.startActivity(
                    GroupMsg1DetailActivity::class.java,
                    mapOf(
                        "contentType" to msg.contentType.toString(),
                        "msgContentInfoId" to msg.id.toString()
                    )
                )
            }
            MsgTextImageMessage.TYPE_VOTE -> {
                val msg = (holder.mt.message.content as MsgTextImageMessage)
                group.startActivity(
                    GroupMsgVoteDetailActivity::class.java,
                    mapOf(
                        "msgVoteInfoId" to msg.id.toString()
                    )
                )
            }
        }
    }
}
