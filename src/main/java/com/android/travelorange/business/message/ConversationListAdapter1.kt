/*
 * Feeds a RecyclerView with conversation rows: a fixed set of locally built notification entries
 * (type NONE, negative targetId strings) followed by chat conversations supplied by the caller.
 * set() rebuilds the list for the PRIVATE or GROUP tab, notifyMsgInfoChanged() and
 * notifyMessageChanged() change entries in place, and clear() resets the notification entries
 * before rebuilding. The entry objects are created once per adapter and reused by every set()
 * call, so their titles, times and unread counts persist until overwritten or cleared. The inner
 * ViewHolder draws notification entries from fixed icons and labels, while chat rows get the
 * peer's or group's name and avatar from a preferences cache or a server request and write that
 * name back into the Conversation. A click on a chat row reaches the listener only when that row's
 * conversationTitle is non-null.
 */
package com.android.travelorange.business.message

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.asImageInto
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.rx
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.UserInfo
import com.android.travelorange.business.message.chat.ConversationAdapter1.Item
import com.android.travelorange.business.message.chat.MsgSysMessage
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage

/**
 * Keeps one flat list mixing the fixed entries and chat conversations; updates find their row by
 * conversationType plus targetId, not by object identity.
 */
class ConversationListAdapter1 : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // region fields

    private var itemClickListener: OnItemClickListener? = null
    fun setItemClickListener(listener: OnItemClickListener) { itemClickListener = listener }

    /**
     * One entry per notification category; the targetId strings are the keys refresh() switches on
     * to pick each row's icon and label, so a new category needs matching code here, in set(),
     * notifyMsgInfoChanged(), clear() and refresh().
     */
    private val cGroupUpdate = Conversation.obtain(Conversation.ConversationType.NONE, "-10", "")
    private val cEvaluate = Conversation.obtain(Conversation.ConversationType.NONE, "-11", "")
    private val cSys = Conversation.obtain(Conversation.ConversationType.NONE, "-31", "")
    private val cOrder = Conversation.obtain(Conversation.ConversationType.NONE, "-33", "")
    private val cConcern = Conversation.obtain(Conversation.ConversationType.NONE, "-34", "")
    private val cMoney = Conversation.obtain(Conversation.ConversationType.NONE, "-35", "")
    private val cDemand = Conversation.obtain(Conversation.ConversationType.NONE, "-36", "")
    private val cCommunity = Conversation.obtain(Conversation.ConversationType.NONE, "-37", "")
    /**
     * Rows in display order. It is public and mutable, so any change made from outside has to be
     * followed by a notify call for the RecyclerView to match.
     */
    val dataList = ArrayList<Conversation>()

    /**
     * Rebuilds the rows: PRIVATE gets cSys, cOrder, cDemand, cConcern, cCommunity and cMoney in
     * that order, GROUP gets cGroupUpdate then cEvaluate, and any other type gets no fixed
     * entries. The caller's conversations follow. A null sourceList adds nothing, and leaving it
     * out leaves only the fixed entries, which clear() relies on. Example: set(GROUP, listOf(a,
     * b)) gives [cGroupUpdate, cEvaluate, a, b].
     */
    fun set(ct: Conversation.ConversationType, sourceList: List<Conversation>? = ArrayList()) {
        dataList.clear()
        if(ct == Conversation.ConversationType.PRIVATE){
            this.dataList.add(cSys)
            this.dataList.add(cOrder)
            this.dataList.add(cDemand)
            this.dataList.add(cConcern)
            this.dataList.add(cCommunity)
            this.dataList.add(cMoney)
        } else if (ct == Conversation.ConversationType.GROUP){
            this.dataList.add(cGroupUpdate)
            this.dataList.add(cEvaluate)
        }
        sourceList?.apply { this@ConversationListAdapter1.dataList.addAll(this) }
        // A full refresh is needed because every position may have shifted.
        this.notifyDataSetChanged()
    }

    /**
     * Zeroes the unread count of the matching row and redraws only that row; if no row matches,
     * nothing changes.
     */
    fun clearUnread(c: Conversation) {
        logd(this, "ConversationListAdapter1 clearUnread [${c.targetId}]")
        // The match is on type and targetId, so c can be any Conversation object for the same
        // chat; the object changed is the adapter's own. If there are duplicates, only the first
        // is changed.
        dataList.firstOrNull { e -> e.conversationType == c.conversationType && e.targetId == c.targetId }?.let { c ->
            c.unreadMessageCount = 0
            dataList.indexOf(c).let { pos ->
                if (pos >= 0) {
                    this.notifyItemChanged(pos)
                }
            }
        }
    }

    /**
     * Applies an incoming message to its row: unread count plus one, latest content, received and
     * sent status, a type tag and receivedTime. Returns true only when a matching row was found
     * and redrawn; false means the list has no row for this message's conversation, and nothing
     * was changed.
     */
    fun notifyMessageChanged(msg: Message): Boolean {
        dataList.firstOrNull { e -> e.conversationType == msg.conversationType && e.targetId == msg.targetId }?.let { c ->
            c.unreadMessageCount += 1
            c.setLatestMessage(msg.content)
            c.receivedStatus = msg.receivedStatus
            c.sentStatus = msg.sentStatus
            // refresh() switches on this tag to build the subtitle and to cast latestMessage, so
            // the tag and the content class always have to be set together as here. Content of any
            // other class gets an empty tag.
            val objName = when (msg.content) {
                is TextMessage -> Item.TYPE_TEXT
                is ImageMessage -> Item.TYPE_IMAGE
                is VoiceMessage -> Item.TYPE_VOICE
                is MsgTextImageMessage -> Item.TYPE_TEXT_IMAGE
                is MsgSysMessage -> Item.TYPE_SYS
                else -> ""
            }
            c.objectName = objName
            c.receivedTime = msg.receivedTime
            dataList.indexOf(c).let { pos ->
                if (pos >= 0) {
                    this.notifyItemChanged(pos)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Copies the newest item of each category list into its entry. A null or empty list leaves
     * that entry as it was. No notify call is made, so the new values appear only when rows are
     * next bound, for example after set().
     */
    fun notifyMsgInfoChanged(allInfo: MsgAllInfo) {
        // run makes the first list item the receiver, so info(), createTime and isRead below are
        // read from that item.
        allInfo.groupUpdate?.firstOrNull()?.run {
            cGroupUpdate.conversationTitle = info()
            // refresh() divides receivedTime by 1000 before formatting it, so the value is stored
            // at 1000 times createTime's scale; e.g. createTime 1500 is stored as 1500000 and
            // shown from 1500 again.
            cGroupUpdate.receivedTime = createTime * 1000
            // Only the newest item's flag counts: isRead 0 gives an unread count of 1, and any
            // other value gives 0. The row therefore shows at most a dot, never a number.
            cGroupUpdate.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.evaluation?.firstOrNull()?.run {
            cEvaluate.conversationTitle = info()
            cEvaluate.receivedTime = createTime * 1000
            cEvaluate.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.system?.firstOrNull()?.run {
            cSys.conversationTitle = info()
            cSys.receivedTime = createTime * 1000
            cSys.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.order?.firstOrNull()?.run {
            cOrder.conversationTitle = info()
            cOrder.receivedTime = createTime * 1000
            cOrder.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.demand?.firstOrNull()?.run {
            cDemand.conversationTitle = info()
            cDemand.receivedTime = createTime * 1000
            cDemand.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.focus?.firstOrNull()?.run {
            cConcern.conversationTitle = this.info()
            cConcern.receivedTime = createTime * 1000
            cConcern.unreadMessageCount = if (isRead == 0) 1 else 0
        }
        allInfo.balance?.firstOrNull()?.run {
            cMoney.conversationTitle = this.info()
            cMoney.receivedTime = createTime * 1000
            cMoney.unreadMessageCount = if (this.isRead == 0) 1 else 0
        }
        allInfo.community?.firstOrNull()?.run {
            cCommunity.conversationTitle = info()
            cCommunity.receivedTime = createTime * 1000
            cCommunity.unreadMessageCount = if (isRead == 0) 1 else 0
        }
    }

    /**
     * Resets every category entry to an empty title, zero time and zero unread count, whichever
     * type ct is. It then calls set(ct) without a source list, leaving only the fixed entries for
     * ct. The zero time makes refresh() hide the time on those rows.
     */
    fun clear(ct: Conversation.ConversationType) {

        cGroupUpdate.conversationTitle = ""
        cGroupUpdate.receivedTime = 0
        cGroupUpdate.unreadMessageCount = 0

        cEvaluate.conversationTitle = ""
        cEvaluate.receivedTime = 0
        cEvaluate.unreadMessageCount = 0

        cSys.conversationTitle = ""
        cSys.receivedTime = 0
        cSys.unreadMessageCount = 0

        cOrder.conversationTitle = ""
        cOrder.receivedTime = 0
        cOrder.unreadMessageCount = 0

        cDemand.conversationTitle = ""
        cDemand.receivedTime = 0
        cDemand.unreadMessageCount = 0

        cConcern.conversationTitle = ""
        cConcern.receivedTime = 0
        cConcern.unreadMessageCount = 0

        cMoney.conversationTitle = ""
        cMoney.receivedTime = 0
        cMoney.unreadMessageCount = 0

        cCommunity.conversationTitle = ""
        cCommunity.receivedTime = 0
        cCommunity.unreadMessageCount = 0

        set(ct)
    }

    // endregion

    // region overrides

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Notification entries and chats use the same layout, because getItemViewType isn't
        // overridden.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.main_message_list_content, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this ViewHolder class.
        val viewHolder = holder as ViewHolder
        val o = dataList[position]
        viewHolder.refresh(o, position)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    // endregion

    // region inner api

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        // region fields

        lateinit var c: Conversation
        /**
         * Adapter position from the last bind. It is used for notifyItemChanged on click and to
         * drop server replies that arrive after the holder was bound to a different position.
         */
        var pos = 0

        // endregion

        // region views

        val vTitle1 = itemView.findViewById<TextView>(R.id.vTitle1)
        val vTime = itemView.findViewById<TextView>(R.id.vTime)
        val vUnreadCount = itemView.findViewById<TextView>(R.id.vUnreadCount)
        val vUnreadTip = itemView.findViewById<View>(R.id.vUnreadTip)
        val vSubtitle = itemView.findViewById<TextView>(R.id.vSubtitle)
        val vIcon = itemView.findViewById<ImageView>(R.id.vIcon)
        val vMsgStatus = itemView.findViewById<ImageView>(R.id.vMsgStatus)

        // endregion

        // region init
        init {
            // The whole row takes clicks, which is why onClick compares v with itemView.
            itemView.setOnClickListener(this)
        }
        // endregion

        override fun onClick(v: View) {
            if (v == itemView) {
                // A chat row whose title hasn't been filled yet (by setUserInfo, setGroupInfo or
                // the SDK) shows a wait message instead of opening. Notification entries are type
                // NONE, so they always pass this check, and an empty but non-null title also
                // counts as known.
                if (c.conversationTitle == null && c.conversationType != Conversation.ConversationType.NONE) {
                    Candy.sneaker(v.activity().rx(), "正在获取会话信息，稍后再试")
                } else {
                    // Zeroing the count before the redraw hides the badge or dot right away. Only
                    // the Conversation held in dataList is changed here.
                    c.unreadMessageCount = 0
                    this@ConversationListAdapter1.notifyItemChanged(pos)

                    // The listener gets the adapter's own Conversation and the position from the
                    // last bind.
                    itemClickListener?.apply { onItemClick(v, c, pos) }
                }
            }
        }

        /**
         * Binds one row. A targetId from the fixed set selects a notification layout and returns
         * early, and any other row is drawn as a chat. Each branch sets the visibility of the
         * badge, dot, time and status views, because a holder can be reused for either kind of
         * row.
         */
        fun refresh(conversation: Conversation, position: Int) {
            this.pos = position
            this.c = conversation

            // Matched on targetId alone, whatever the conversationType.
            when (conversation.targetId) {
                "-10" -> {

                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_group_assign)
                    vTitle1.text = "团队变更"
                    vSubtitle.text = c.conversationTitle
                    // A receivedTime of 0 is the reset value from clear() and means no item yet,
                    // so the time is hidden. Otherwise milliseconds are turned back into seconds,
                    // e.g. 1500000 → 1500.
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    // Notification entries use the plain dot instead of the numeric badge, since
                    // their count is only ever set to 0 or 1 by this adapter.
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-11" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_group_evaluate)
                    vTitle1.text = "行程评价"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-31" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_sys)
                    vTitle1.text = "小秘书"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-32" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_post)
                    vTitle1.text = "帖子消息"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-33" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_order)
                    vTitle1.text = "订单消息"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-34" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_concern)
                    vTitle1.text = "关注消息"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-35" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_withdraw)
                    vTitle1.text = "金额变动通知"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-36" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_demand)
                    vTitle1.text = "需求消息"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
                "-37" -> {
                    vUnreadCount.visibility = View.INVISIBLE
                    vIcon.setImageResource(R.mipmap.message_other_community)
                    vTitle1.text = "社区消息"
                    vSubtitle.text = c.conversationTitle
                    if (c.receivedTime == 0L) {
                        vTime.visibility = View.INVISIBLE
                    } else {
                        vTime.visibility = View.VISIBLE
                        vTime.text =
                            (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
                    }
                    vUnreadTip.visibility = if (c.unreadMessageCount == 0) View.GONE else View.VISIBLE
                    vMsgStatus.visibility = View.GONE
                    return
                }
            }
            // Chat rows use the numeric badge below, never the dot.
            vUnreadTip.visibility = View.INVISIBLE

            // avatar & title
            if (c.conversationType == Conversation.ConversationType.PRIVATE) {
               // Both loaders first check a cache. A hit fills the title and icon right away; a
               // miss shows blanks until the server replies.
               loadPrivateAvatarAndTitle()
            } else if (c.conversationType == Conversation.ConversationType.GROUP) {
                loadGroupAvatarAndTitle()
            }
            // unread count
            if (c.unreadMessageCount > 0) {
                // Counts above 99 show an ellipsis instead of digits: 5 → "5" and 100 → "···". A
                // count of zero clears the text and hides the badge.
                vUnreadCount.visibility = View.VISIBLE
                vUnreadCount.text =
                    if (c.unreadMessageCount > 99) "···" else c.unreadMessageCount.toString()
            } else {
                vUnreadCount.text = ""
                vUnreadCount.visibility = View.INVISIBLE
            }
            // subtitle
            vSubtitle.text = when (c.objectName) {
                // These casts rely on objectName matching the class of latestMessage.
                // notifyMessageChanged keeps the two in step by setting both together.
                Item.TYPE_TEXT -> (c.latestMessage as TextMessage).content
                Item.TYPE_IMAGE -> "[图片]"
                Item.TYPE_VOICE -> "[语音]"
                Item.TYPE_TEXT_IMAGE -> {
                    // contentType picks a bracketed label; any other contentType gives an empty
                    // subtitle.
                    when ((c.latestMessage as MsgTextImageMessage).contentType) {
                        MsgTextImageMessage.TYPE_SAFETY -> "[安全提醒]"
                        MsgTextImageMessage.TYPE_REMIND -> "[行程通知]"
                        MsgTextImageMessage.TYPE_VOTE -> "[调整行程]"
                        else -> ""
                    }
                }
                Item.TYPE_RAFFLE -> "[抽奖活动]"
                Item.TYPE_SYS -> (c.latestMessage as MsgSysMessage).content
                else -> "发来新消息"
            }
            // time
            vTime.visibility = View.VISIBLE
            // Unlike notification entries, chat rows show the time even when receivedTime is 0.
            vTime.text = (c.receivedTime / 1000).secondsDayTimeInfo("messageList")
            // msgStatus
            vMsgStatus.visibility =
                if (c.sentStatus == Message.SentStatus.FAILED) View.VISIBLE else View.GONE
        }

        private fun loadPrivateAvatarAndTitle() {
            // Entries live in the "chat" preference file under a key built from the targetId. An
            // empty string read back means there is no cached entry.
            val cacheKey = "private_targetId_${c.targetId}"
            logd(this, "c.loadPrivateAvatarAndTitle $cacheKey request")
            spReadString(this, "chat", cacheKey).let {
                // Cache miss: a blank title and grey placeholder are shown at once, so a recycled
                // holder doesn't keep showing the previous row's identity.
                if (it.isEmpty()) {
                    vTitle1.text = ""
                    vIcon.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                    // ignore the result if this holder has been rebound meanwhile
                    val position = pos
                    // targetId is parsed with toLong(), so a non-numeric id throws here before any
                    // request is made.
                    it.requester()
                        .queryUserInfo(c.targetId.toLong())
                        .requestSchedulers()
                        .attach(itemView)
                        .subscribe(object : SimpleObserver<UserInfo, UserInfo>() {
                            override fun onSuccess(o: UserInfo) {
                                // The reply is cached before the staleness check. Even a reply for
                                // a holder that has since been bound elsewhere spares the next
                                // bind of this chat a request.
                                spWrite(
                                    this, "chat", cacheKey, toJson(o)
                                )
                                // Example: bound at position 3 and rebound to 7 before the reply
                                // arrives; pos is 7 and position is 3, so the views are left
                                // alone.
                                if (position == pos) {
                                    setUserInfo(o)
                                }
                            }
                        })
                } else {
                    // Cache hit: the stored JSON is parsed and applied at once, with no request.
                    val o = it.fromJson(it, UserInfo::class.java)
                    setUserInfo(o)
                }
            }
        }

        private fun setUserInfo(o: UserInfo) {
            // userType picks which of the three nested profiles supplies the name and icon. When
            // that profile is null, the title view is set to null and shows nothing.
            when (o.userType) {
                GuideInfo.USER_TYPE_TOURIST -> {
                    vTitle1.text = o.visitorObj?.displayName()
                    o.visitorObj?.icon.asImageInto(
                        vIcon,
                        GlideOptions.Circle,
                        R.drawable.b_gray_e3e3e3_oval
                    )
                    logd(this, "queryUserInfo 1 result o.visitorObj?.icon ${o.visitorObj?.icon}")
                    // The title is read back from the TextView, whose text is never null, so
                    // conversationTitle becomes non-null (possibly empty) and onClick lets the row
                    // open.
                    c.conversationTitle = vTitle1.text.toString()
                }
                GuideInfo.USER_TYPE_GUIDE -> {
                    vTitle1.text = o.guideObj?.displayName()
                    o.guideObj?.icon.asImageInto(
                        vIcon,
                        GlideOptions.Circle,
                        R.drawable.b_gray_e3e3e3_oval
                    )
                    logd(this, "queryUserInfo 2 result o.guideObj?.icon ${o.guideObj?.icon}")
                    c.conversationTitle = vTitle1.text.toString()
                }
                GuideInfo.USER_TYPE_AGENCY -> {
                    vTitle1.text = o.travelAgencyObj?.displayName()
                    o.travelAgencyObj?.icon.asImageInto(
                        vIcon,
                        GlideOptions.Circle,
                        R.drawable.b_gray_e3e3e3_oval
                    )
                    logd(this, "queryUserInfo 3 result o.travelAgencyObj?.icon ${o.travelAgencyObj?.icon}")
                    c.conversationTitle = vTitle1.text.toString()
                }
                else -> {
                    // An unknown user type still stores an empty, non-null title, which onClick
                    // treats as loaded.
                    vTitle1.text = ""
                    vIcon.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                    logd(this, "queryUserInfo result default")
                    c.conversationTitle = vTitle1.text.toString()
                }
            }
        }

        private fun loadGroupAvatarAndTitle() {
            // Same preference file as private chats but a different key prefix, so a group and a
            // user with equal targetIds get separate entries.
            val cacheKey = "group_targetId_${c.targetId}"
            logd(this, "c.loadGroupAvatarAndTitle $cacheKey request")
            spReadString(this, "chat", cacheKey).let {
                // Cache miss: the view shows a blank title and the default group avatar while the
                // request runs.
                if (it.isEmpty()) {
                    vTitle1.text = ""
                    vIcon.setImageResource(R.mipmap.default_avatar_group_c_90)
                    // ignore the result if this holder has been rebound meanwhile
                    val position = pos
                    // The request body is a JSON array holding only this targetId. On success the
                    // reply is only passed to setGroupInfo; nothing is written to preferences in
                    // this method.
                    it.requester()
                        .queryUserChatGroupList(it.toJson(listOf(c.targetId)))
                        .attach(itemView)
                        .requestSchedulers()
                        .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                            override fun onSuccess(o: GroupInfo) {
                                if (position == pos) {
                                    setGroupInfo(o)
                                }
                            }
                        })
                } else {
                    // The cached JSON is parsed as a whole GroupInfo, and setGroupInfo then reads
                    // its first group.
                    val o = it.fromJson(it, GroupInfo::class.java)
                    setGroupInfo(o)
                }
            }
        }

        private fun setGroupInfo(o: GroupInfo) {
            // Only the first group is used. With an empty groupList, the views and
            // conversationTitle stay as they were, so a row with a null title keeps showing the
            // wait message on click.
            if (!o.groupList.isEmpty()) {
                val gi = o.groupList[0]
                vTitle1.text = gi.groupName
                gi.groupIcon.asImageInto(
                    vIcon, GlideOptions.Circle, R.mipmap.default_avatar_group_c_90
                )
                // Setting the title makes the row clickable in onClick.
                c.conversationTitle = gi.groupName
            }
        }
    }

    // endregion

    // region nested classes

    interface OnItemClickListener {
        /**
         * Called after the row's unread count is zeroed and the row is redrawn. conversation is
         * the adapter's own object and position is the bound position.
         */
        fun onItemClick(view: View, conversation: Conversation, position: Int)
    }

    // endregion

}
