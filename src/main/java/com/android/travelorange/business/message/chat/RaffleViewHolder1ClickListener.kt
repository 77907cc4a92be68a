/*
 * On click, opens RaffleActivity from the bubble's context through the startActivity helper. It
 * passes a map with groupId set to the bound message's targetId as a string.
 */
package com.android.travelorange.business.message.chat

import android.view.View
import android.view.ViewGroup
import com.android.travelorange.startActivity

class RaffleViewHolder1ClickListener(
    private val group: ViewGroup,
    private val holder: ConversationAdapter1.RaffleViewHolder1
) : View.OnClickListener {
    override fun onClick(v: View?) {
        group.startActivity(
            RaffleActivity::class.java,
            mapOf(
                "groupId" to holder.mt.message.targetId.toString()
            )
        )
    }
}
