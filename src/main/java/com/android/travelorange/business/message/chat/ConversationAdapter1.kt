/*
 * Drives a RecyclerView chat screen from io.rong Message objects. Each message is wrapped in a
 * UIMessage and kept in dataList, whose order is the on-screen order. While more history may
 * exist, one shared loading sentinel sits at the top. The public mutators change dataList and then
 * issue the matching RecyclerView notify calls. getItemViewType maps each row to a type from its
 * direction and objectName, and onCreateViewHolder inflates the matching layout. Every
 * ChatViewHolder subclass binds the shared timestamp, avatar, failure and receipt views before its
 * own content. Clicks leave through Callback or through the separate listener classes.
 */
package com.android.travelorange.business.message.chat

import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.loge
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadLong
import com.android.travelorange.spWrite
import com.android.travelorange.utils.GlideOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.imlib.model.ReadReceiptInfo
import io.rong.message.ImageMessage
import io.rong.message.ReadReceiptMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

/**
 * URI for a sent image's thumbnail: the local file first, then mediaUrl, remoteUri and thumUri.
 * The result is declared non-null, so it throws if all four are null.
 */
fun ImageMessage.sentThumUri(): Uri =
    localUri ?: mediaUrl ?: remoteUri ?: thumUri

/**
 * URI for a sent image at full size: the remote copy first, then mediaUrl, the local file and
 * finally the thumbnail.
 */
fun ImageMessage.sentDisplayUri(): Uri =
    remoteUri ?: mediaUrl ?: localUri ?: thumUri

/**
 * Received images show thumUri first and fall back to mediaUrl.
 */
fun ImageMessage.receivedThumUri(): Uri =
    thumUri ?: mediaUrl

/**
 * Full-size received images use mediaUrl, or the thumbnail when mediaUrl is null.
 */
fun ImageMessage.receivedDisplayUri(): Uri =
    mediaUrl ?: thumUri

class ConversationAdapter1 : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds only constants: view-type ids and the message objectName strings that select them.
     */
    class Item {
        companion object {
            /**
             * Counter consumed by the post-increments below. UNHANDLED is -1, LOADING 0, TEXT_SENT
             * 1, and so on up to RAFFLE_RECEIVED at 12. Reordering these lines renumbers the
             * types.
             */
            private var TYPE_ID_PRODUCER = -1
            val VIEW_TYPE_UNHANDLED  = TYPE_ID_PRODUCER++
            val VIEW_TYPE_LOADING = TYPE_ID_PRODUCER++  // 加载中
            val VIEW_TYPE_TEXT_SENT = TYPE_ID_PRODUCER++    // 发送头像-自己
            val VIEW_TYPE_TEXT_RECEIVED = TYPE_ID_PRODUCER++    // 接收头像-别人
            val VIEW_TYPE_IMAGE_SENT = TYPE_ID_PRODUCER++
            val VIEW_TYPE_IMAGE_RECEIVED = TYPE_ID_PRODUCER++
            val VIEW_TYPE_VOICE_SENT = TYPE_ID_PRODUCER++
            val VIEW_TYPE_VOICE_RECEIVED = TYPE_ID_PRODUCER++
            val VIEW_TYPE_TEXT_IMAGE_SENT = TYPE_ID_PRODUCER++
            val VIEW_TYPE_TEXT_IMAGE_RECEIVED = TYPE_ID_PRODUCER++
            val VIEW_TYPE_SYS_SENT = TYPE_ID_PRODUCER++
            val VIEW_TYPE_SYS_RECEIVED = TYPE_ID_PRODUCER++
            val VIEW_TYPE_RAFFLE_SENT = TYPE_ID_PRODUCER++
            val VIEW_TYPE_RAFFLE_RECEIVED = TYPE_ID_PRODUCER++

            val TYPE_TEXT = "RC:TxtMsg"
            /**
             * objectName strings matched in getItemViewType. A message whose name is not matched
             * there falls back to VIEW_TYPE_UNHANDLED.
             */
            val TYPE_IMAGE = "RC:ImgMsg"
            val TYPE_VOICE = "RC:VcMsg"
            val TYPE_TEXT_IMAGE = "App:TextImageMsg"
            val TYPE_RAFFLE = "App:RaffleMsg"
            val TYPE_SYS = "App:SysMsg"
            /**
             * Only notifyReadNtf checks this name; no view type maps to it.
             */
            val TYPE_READ_NTF = "RC:ReadNtf"

            /**
             * A message whose senderUserId equals this value shows the app logo instead of a user
             * avatar.
             */
            val SENDER_ID_SYS = "-666"
        }
    }
    // ~ Members ========================================
    val dataList = ArrayList<UIMessage>()
    /**
     * Single shared sentinel row. Its messageId of -1 is what getItemViewType maps to the loading
     * type. The same instance is removed and re-added at index 0 each time.
     */
    private val mLoading = UIMessage().apply { message=Message().apply { messageId=-1 } } // 历史加载
    /**
     * Set by LoadingViewHolder when it is created or bound, so notifyUILoadingRemove can stop its
     * animation. It stays null until a loading row has been shown.
     */
    private var loadingViewHolder: LoadingViewHolder? = null // 历史加载视图
    /**
     * Receives picture clicks and resend requests. Every call site uses a safe call, so a null
     * callback simply drops the event.
     */
    var cb: Callback? = null

    /**
     * Replaces the whole list with one conversation's messages. Read state is restored from the
     * stored receipt time: with a saved value of 5000, messages sent at 4000 and 5000 are marked
     * read and one sent at 6000 is not. A full page (at least Candy.FETCH_SIZE messages) also gets
     * the loading row, since more history may remain.
     */
    fun set(data: List<Message>) {
        // Removal is notified before clear, while the old size is still known.
        notifyItemRangeRemoved(0, dataList.size)
        dataList.clear()
        var lastReceiptTime: Long = 0
        // The key pairs the operating uid with the first message's targetId, the same key
        // notifyReadNtf writes. An empty list skips the lookup and keeps 0.
        if (!data.isEmpty()) {
            val key = Candy.obtainOperateUid()
            lastReceiptTime = spReadLong("chat", "$key#${data[0].targetId}", 0)
        }
        for (msg in data) {
            // A message without receipt info gets a fresh ReadReceiptInfo, so the flag is written
            // on every message: set for older ones and cleared for newer ones.
            dataList.add(UIMessage().apply { if (msg.readReceiptInfo == null) msg.readReceiptInfo = ReadReceiptInfo()
                msg.readReceiptInfo.setIsReadReceiptMessage(msg.sentTime <= lastReceiptTime)
                message=msg; initAction="set" })
        }
        // The loading row is added before the single range notification, so dataList.size counts
        // it.
        if(dataList.size>=Candy.FETCH_SIZE)
            dataList.add(0, mLoading)
        notifyItemRangeInserted(0, dataList.size)
    }

    /**
     * Appends messages at the bottom without restoring read receipts. Once the list reaches
     * FETCH_SIZE rows and has no loading row, one is added at the top. For example, with
     * FETCH_SIZE 20, 15 rows plus 6 new give 21 rows, so the loading row becomes row 0 and every
     * other row shifts down by one.
     */
    fun add(data: List<Message>) {
        val originSize = dataList.size
        for (msg in data) dataList.add(UIMessage().apply { message=msg; initAction="set" })
        // The inserted range starts at the old size.
        notifyItemRangeInserted(originSize, data.size)
        if(dataList.size>=Candy.FETCH_SIZE && !dataList.contains(mLoading)) {
            dataList.add(0, mLoading)
            notifyItemInserted(0)
        }
    }

    /**
     * A message that refresh finds only gets its status updated. Anything else is appended as the
     * bottom row with initAction "add".
     */
    fun insertOrUpdate(data: Message) {
        if (!refresh(data)) {
            dataList.add(UIMessage().apply { message=data; initAction="add" })
            notifyItemInserted(dataList.size - 1)
        }
    }

    /**
     * Finds the row by comparing a temporary UIMessage wrapping data against dataList with equals.
     * Nothing happens when no row matches.
     */
    fun remove(data: Message) {
        val idx = dataList.indexOf(UIMessage().apply { message=data })
        if (idx >= 0) {
            dataList.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    /**
     * Handles a read notification from the peer. The callable saves lastMessageSendTime under the
     * per-user, per-conversation key that set reads, then marks every row sent at or before that
     * time as read. notifyDataSetChanged runs only on success. A failed cast or write inside the
     * callable reaches the error lambda and is printed. Messages with any other objectName are
     * ignored.
     */
    fun notifyReadNtf(msg: Message, activity: RxAppCompatActivity) {
        if (msg.objectName == Item.TYPE_READ_NTF) {
            Observable.fromCallable {
                val content = msg.content as ReadReceiptMessage
                val lastMessageSendTime = content.lastMessageSendTime
                val key = Candy.obtainOperateUid()
                spWrite("chat", "$key#${msg.targetId}", lastMessageSendTime)
                for (uiMessage:UIMessage in dataList) {
                    if (uiMessage.message.sentTime<=lastMessageSendTime) {
                        if (uiMessage.message.readReceiptInfo == null)
                            uiMessage.message.readReceiptInfo = ReadReceiptInfo()
                        uiMessage.message.readReceiptInfo.setIsReadReceiptMessage(true)
                    }
                }
            }.requestSchedulers().attach(activity).subscribe({
                notifyDataSetChanged()
            }, { it.printStackTrace() })
        }
    }

    /**
     * Copies sentStatus and receivedStatus from data onto the stored message of the matching row
     * and rebinds it. The stored content and times stay as they were. It returns false when no row
     * matches, so insertOrUpdate appends instead.
     */
    private fun refresh(data: Message): Boolean {
        val idx = dataList.indexOf(UIMessage().apply { message=data })
        if (idx >= 0) {
            val receiver = dataList[idx].message
            receiver.sentStatus = data.sentStatus
            receiver.receivedStatus = data.receivedStatus
            notifyItemChanged(idx)
            return true
        }
        return false
    }

    /**
     * Prepends an older page. With more than one row, the loading row is removed and the page is
     * inserted at 0 in its given order. The loading row comes back when the whole list has at
     * least FETCH_SIZE rows. With 0 or 1 rows, the page goes through set, which also restores read
     * receipts; otherwise history rows get no receipt state here.
     */
    fun addHistory(history: List<Message>) {
        if (dataList.size > 1) {
            notifyUILoadingRemove() // 取消加载具画面
            val historyUIMessages = ArrayList<UIMessage>()
            for (msg in history) historyUIMessages.add(UIMessage().apply { message=msg; initAction="history" })
            dataList.addAll(0, historyUIMessages) // 批量添加历史消息
            // The check covers the whole list, not just this page. With FETCH_SIZE 20, a 30-row
            // list that receives a 3-row page gets the loading row back and reports 4 inserted
            // rows.
            if(dataList.size>=Candy.FETCH_SIZE) {
                dataList.add(0, mLoading)       // 有可能仍然有历史消息
                notifyItemRangeInserted(0, history.size + 1)
            }else{
                notifyItemRangeInserted(0, history.size)
            }
        } else {    // 如果只剩下Loading，则做set操作
            set(history)
        }
    }

    /**
     * Removes the loading row if present and notifies its old index. It then stops the last
     * registered loading holder's animation, which it also does when no loading row is in the
     * list.
     */
    fun notifyUILoadingRemove() {
        val idx = dataList.indexOf(mLoading)
        dataList.remove(mLoading)  // 清除Loading
        if (idx >= 0) notifyItemRemoved(idx)
        loadingViewHolder?.refresh(false)    // 取消加载具画面
    }

    /**
     * Returns the messageId of the topmost row that is not the loading sentinel, or -1 when there
     * is no such row.
     */
    fun obtainLatestMessageId():Int{
        for(msg in dataList) if(msg.message.messageId!=-1) return msg.message.messageId
        return -1
    }

    // ~ Override RecyclerView.Adapter ================================

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ChatViewHolder)?.refresh(dataList, position)
    }

    /**
     * Inflates the layout for each view type. Sent and received system messages share one layout.
     * UNHANDLED, or any other unknown type, gets a plain View that UnhandledViewHolder hides.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == Item.VIEW_TYPE_LOADING) {
            return LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_load_history, parent,false))
        } else if (viewType == Item.VIEW_TYPE_TEXT_SENT) {
            return TextViewHolder1(LayoutInflater.from(parent.context).inflate(R.layout.chat_sent_txt, parent,false))
        } else if (viewType == Item.VIEW_TYPE_TEXT_RECEIVED) {
            return TextViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.chat_received_txt, parent,false))
        } else if (viewType == Item.VIEW_TYPE_IMAGE_SENT) {
            return ImageViewHolder1(LayoutInflater.from(parent.context).inflate(R.layout.chat_sent_image, parent,false))
        } else if (viewType == Item.VIEW_TYPE_IMAGE_RECEIVED) {
            return ImageViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.chat_received_image, parent,false))
        } else if (viewType == Item.VIEW_TYPE_VOICE_SENT) {
            return VoiceViewHolder1(LayoutInflater.from(parent.context).inflate(R.layout.chat_sent_voice, parent,false))
        } else if (viewType == Item.VIEW_TYPE_VOICE_RECEIVED) {
            return VoiceViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.chat_received_voice, parent,false))
        } else if (viewType == Item.VIEW_TYPE_TEXT_IMAGE_SENT) {
            return TextImageViewHolder1(LayoutInflater.from(parent.context).inflate(R.layout.chat_sent_safety, parent,false))
        } else if (viewType == Item.VIEW_TYPE_TEXT_IMAGE_RECEIVED) {
            return TextImageViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.chat_received_safety, parent,false))
        } else if (viewType==Item.VIEW_TYPE_SYS_SENT||viewType==Item.VIEW_TYPE_SYS_RECEIVED) {
            return SysViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_sys, parent,false))
        } else if (viewType == Item.VIEW_TYPE_RAFFLE_SENT) {
            return RaffleViewHolder1(LayoutInflater.from(parent.context).inflate(R.layout.chat_sent_raffle, parent,false))
        } else if (viewType == Item.VIEW_TYPE_RAFFLE_RECEIVED) {
            return RaffleViewHolder2(LayoutInflater.from(parent.context).inflate(R.layout.chat_received_raffle, parent,false))
        }
        return UnhandledViewHolder(View(parent.context))
    }

    override fun getItemCount() = dataList.size

    /**
     * Chooses the type from messageId, direction and objectName. Any message with id -1 is drawn
     * as the loading row, and any direction other than SEND counts as received. For example, a
     * received RC:ImgMsg yields VIEW_TYPE_IMAGE_RECEIVED, which is 4.
     */
    override fun getItemViewType(position: Int): Int {
        val m = dataList[position]
        if (m.message.messageId == -1) { // 加载
            return Item.VIEW_TYPE_LOADING
        } else {
            if (m.message.messageDirection == Message.MessageDirection.SEND) { // Send
                if (m.message.objectName == Item.TYPE_TEXT) return Item.VIEW_TYPE_TEXT_SENT
                else if (m.message.objectName == Item.TYPE_IMAGE) return Item.VIEW_TYPE_IMAGE_SENT
                else if (m.message.objectName == Item.TYPE_VOICE) return Item.VIEW_TYPE_VOICE_SENT
                else if (m.message.objectName == Item.TYPE_TEXT_IMAGE) return Item.VIEW_TYPE_TEXT_IMAGE_SENT
                else if (m.message.objectName == Item.TYPE_SYS) return Item.VIEW_TYPE_SYS_SENT
                else if (m.message.objectName == Item.TYPE_RAFFLE) return Item.VIEW_TYPE_RAFFLE_SENT
            } else { // Received
                if (m.message.objectName == Item.TYPE_TEXT) return Item.VIEW_TYPE_TEXT_RECEIVED
                else if (m.message.objectName == Item.TYPE_IMAGE) return Item.VIEW_TYPE_IMAGE_RECEIVED
                else if (m.message.objectName == Item.TYPE_VOICE) return Item.VIEW_TYPE_VOICE_RECEIVED
                else if (m.message.objectName == Item.TYPE_TEXT_IMAGE) return Item.VIEW_TYPE_TEXT_IMAGE_RECEIVED
                else if (m.message.objectName == Item.TYPE_SYS) return Item.VIEW_TYPE_SYS_RECEIVED
                else if (m.message.objectName == Item.TYPE_RAFFLE) return Item.VIEW_TYPE_RAFFLE_RECEIVED
            }
            // Reached for any objectName not matched in either branch.
            return Item.VIEW_TYPE_UNHANDLED
        }
    }

    // ~ ViewHolder ========================================

    open inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Exposes the outer adapter so the standalone listener classes can reach dataList and cb.
         */
        val adapter get() = this@ConversationAdapter1

        /**
         * Each lookup may be null because the layouts differ. The shared bind code uses safe
         * calls, while subclasses that need vBubble assert it with !!.
         */
        protected val vBubble: ViewGroup? = itemView.findViewById<ViewGroup>(R.id.vBubble)
        private val vTimestamp = itemView.findViewById<TextView>(R.id.vTimestamp)
        private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
        /**
         * Public so ChatViewHolderResendClickListener can pass it as the anchor view.
         */
        val vMsgStatus = itemView.findViewById<ImageView>(R.id.vMsgStatus)
        private val vMsgReceipt = itemView.findViewById<TextView>(R.id.vMsgReceipt)

        /**
         * Assigned on every bind. Reading it in a click handler before the first bind throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mt: UIMessage
        /**
         * Adapter position captured at bind time and sent with the callbacks; -1 until the holder
         * is bound.
         */
        var pos: Int = -1

        /**
         * Shared binding for all chat rows; subclasses call it first and then bind their own
         * content.
         */
        open fun refresh(value: List<UIMessage>, position: Int) {
            mt = value[position]
            pos = position
            vTimestamp?.let {
                // The timestamp shows for the first row, and whenever this message was sent at
                // least 60000 ms after the row above. A gap of 59 seconds hides it; a gap of 60
                // seconds shows it.
                it.visibility = if (pos - 1 < 0 || (mt.message.sentTime - value[pos - 1].message.sentTime) >= 60000) View.VISIBLE else View.GONE
                // sentTime is in milliseconds, so it is divided by 1000 before formatting.
                if (it.visibility==View.VISIBLE) it.text = secondsDayTimeInfo(mt.message.sentTime/1000,"message") // 不现实的话不设置text
            }
            vAvatar?.let {
                // The !! throws when no current user is set, because the id comparison below needs
                // it.
                val self = App.get().currentUser!!
                // The SENDER_ID_SYS sender shows the app logo, and the current user's own messages
                // use their own icon. Anyone else first gets the gray placeholder and then the
                // icon from a queryUserInfo request.
                if(mt.message.senderUserId== Item.SENDER_ID_SYS){
                    Glide.with(itemView.context).load(R.mipmap.app_logo).apply(GlideOptions.Circle).
                            transition(GlideOptions.CrossFade).into(it)
                } else {
                    if(mt.message.senderUserId==self.userId.toString()){
                        self.icon.asImageInto(it,GlideOptions.Circle,R.drawable.b_gray_e3e3e3_oval)
                    }else{
                        it.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                        // The placeholder is set first because a recycled row could still show
                        // another sender's avatar while the request is pending. senderUserId must
                        // parse as a Long, or toLong throws.
                        it.requester().queryUserInfo(mt.message.senderUserId.toLong()).requestSchedulers().attach(itemView).subscribe(ChatViewHolderAvatarObserver(it))
                    }
                }
            }
            // The failure icon shows only for FAILED sends. Its click asks the callback to resend,
            // passing the icon, the message and the bound position.
            vMsgStatus?.let {
                it.visibility =
                        if (mt.message.sentStatus == Message.SentStatus.FAILED) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                it.setOnClickListener { view -> cb?.onMessageResend(view, mt.message, pos) }
            }
            vMsgReceipt?.let {  // 单聊才会有
                // The receipt shows only when the read flag is set, the conversation is PRIVATE
                // and no failure icon is visible. This depends on vMsgStatus having been updated
                // just above.
                it.visibility = if (mt.message.readReceiptInfo != null && mt.message.readReceiptInfo.isReadReceiptMessage && mt.message.conversationType == Conversation.ConversationType.PRIVATE && (vMsgStatus == null || vMsgStatus.visibility != View.VISIBLE)) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Sent text bubble. It binds TextMessage content and throws if the content is of another type.
     */
    inner class TextViewHolder1(itemView: View) : ChatViewHolder(itemView) {
        var vTxt = itemView.findViewById<TextView>(R.id.vTxt)!!

        init {
            // An empty listener makes the row clickable without any action.
            itemView.setOnClickListener { }
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            vTxt.text = (mt.message.content as TextMessage).content
        }
    }

    /**
     * Received text bubble, bound the same way as the sent one.
     */
    inner class TextViewHolder2(itemView: View) : ChatViewHolder(itemView) {
        var vTxt = itemView.findViewById<TextView>(R.id.vTxt)!!

        init {
            itemView.setOnClickListener { }
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            vTxt.text = (mt.message.content as TextMessage).content
        }
    }

    /**
     * Sent image bubble. It sizes the view from the size stored in the message's extra JSON,
     * capped at MAX_SIZE, then loads the thumbnail at that size with rounded corners.
     */
    inner class ImageViewHolder1(itemView: View) : ChatViewHolder(itemView) {
        val vImage = itemView.findViewById<ImageView>(R.id.vImage)!!
        /**
         * Corner radius is convertDpToPx(8F) with no margin; OTHER_TOP_RIGHT rounds every corner
         * except the top right.
         */
        val transformation = RoundedCornersTransformation(convertDpToPx(8F),0, RoundedCornersTransformation.CornerType.OTHER_TOP_RIGHT)
        val MAX_SIZE = convertDpToPx(150F)

        init {
            // The click passes only this image's display URI, as both the current picture and a
            // one-item list.
            vImage.setOnClickListener {
                val uri = (mt.message.content as ImageMessage).sentDisplayUri()
                cb?.onPictureClick(vImage, uri, listOf(uri), pos)
            }
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)

            var expectedW = MAX_SIZE
            var expectedH = MAX_SIZE
            // Without extra, the view stays a MAX_SIZE square. An extra that cannot be parsed is
            // logged and replaced by MAX_SIZE by MAX_SIZE, which the next check keeps unchanged.
            if ((mt.message.content as ImageMessage).extra.isNullOrEmpty().not()) {
                val sizeInfo = try {
                    fromJson((mt.message.content as ImageMessage).extra, ImgSizeInfo::class.java)
                } catch (parseError: Exception) {
                    loge("parse content -> [${(mt.message.content as ImageMessage).extra}]")
                    parseError.printStackTrace()
                    ImgSizeInfo(MAX_SIZE, MAX_SIZE)
                }
                // With MAX_SIZE 300, a 600x300 image becomes 300x150 and a 200x800 image becomes
                // 75x300. A large square such as 400x400 takes the else branch and becomes
                // 300x300.
                if(sizeInfo.w <= MAX_SIZE && sizeInfo.h <= MAX_SIZE){  // 小图直接摆放
                    expectedW = sizeInfo.w
                    expectedH = sizeInfo.h
                }else {  // 大图等比交换 -> 因为限定了最大长度
                    if (sizeInfo.w > sizeInfo.h){ // w x (h/(w/w'))
                        expectedW = MAX_SIZE
                        expectedH = (sizeInfo.h/(sizeInfo.w.toFloat()/expectedW)).toInt()
                    }else{
                        expectedH = MAX_SIZE
                        expectedW = (sizeInfo.w/(sizeInfo.h.toFloat()/expectedH)).toInt()
                    }
                }
            }

            // The layout size is set before the load. override then makes Glide decode at the same
            // size.
            vImage.layoutParams.apply { width=expectedW;height=expectedH}
            vImage.requestLayout()
            mt.message.content.let {
                var uri = (it as ImageMessage).sentThumUri()
                Glide.with(itemView.context).load(uri).apply(RequestOptions.bitmapTransform(transformation).override(expectedW, expectedH)).into(vImage)
            }
        }
    }

    /**
     * Received image bubble: the same sizing as the sent one, but with a 160dp cap, OTHER_TOP_LEFT
     * corners and the received URI order.
     */
    inner class ImageViewHolder2(itemView: View) : ChatViewHolder(itemView) {
        val vImage = itemView.findViewById<ImageView>(R.id.vImage)!!
        val transformation = RoundedCornersTransformation(convertDpToPx(8F),0, RoundedCornersTransformation.CornerType.OTHER_TOP_LEFT)
        val MAX_SIZE = convertDpToPx(160F)

        init {
            vImage.setOnClickListener {
                val uri = (mt.message.content as ImageMessage).receivedDisplayUri()
                cb?.onPictureClick(vImage, uri, listOf(uri), pos)
            }
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)

            var expectedW = MAX_SIZE
            var expectedH = MAX_SIZE
            if ((mt.message.content as ImageMessage).extra.isNullOrEmpty().not()) {  // 不是空
                val sizeInfo = try {
                    fromJson((mt.message.content as ImageMessage).extra, ImgSizeInfo::class.java)
                } catch (parseError: Exception) {
                    loge("parse content -> [${(mt.message.content as ImageMessage).extra}]")
                    parseError.printStackTrace()
                    ImgSizeInfo(MAX_SIZE, MAX_SIZE)
                }
                if(sizeInfo.w <= MAX_SIZE && sizeInfo.h <= MAX_SIZE){  // 小图直接摆放
                    expectedW = sizeInfo.w
                    expectedH = sizeInfo.h
                }else {  // 大图等比交换 -> 因为限定了最大长度
                    if (sizeInfo.w > sizeInfo.h){ // w x (h/(w/w'))
                        expectedW = MAX_SIZE
                        expectedH = (sizeInfo.h/(sizeInfo.w.toFloat()/expectedW)).toInt()
                    }else{
                        expectedH = MAX_SIZE
                        expectedW = (sizeInfo.w/(sizeInfo.h.toFloat()/expectedH)).toInt()
                    }
                }
            }

            vImage.layoutParams.apply { width=expectedW;height=expectedH}
            vImage.requestLayout()
            var uri = (mt.message.content as ImageMessage).receivedThumUri()
            Glide.with(itemView.context).load(uri).apply(RequestOptions.bitmapTransform(transformation).override(expectedW, expectedH)).into(vImage)
        }
    }

    /**
     * Sent voice bubble. It shows the duration and widens the bar with it, and runs the playing
     * animation while isPlayingVoice is true. A bubble click toggles playback through
     * VoiceViewHolder1ClickListener.
     */
    inner class VoiceViewHolder1(itemView:View):ChatViewHolder(itemView){
        val voiceDefaultWidth = convertDpToPx(20F)
        val voiceScalingWidth = convertDpToPx(150F)
        val vVoiceImage: ImageView = itemView.findViewById<ImageView>(R.id.vVoiceImage)!!
        val vDuration = itemView.findViewById<TextView>(R.id.vDuration)!!
        val vVoice: TextView = itemView.findViewById<TextView>(R.id.vVoice)!!
        /**
         * Changed only by the click listener's playback callbacks and read by refreshUIPlaying. It
         * belongs to the holder, not to the message.
         */
        var isPlayingVoice = false

        init{
            vBubble!!.setOnClickListener(VoiceViewHolder1ClickListener(this))
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            // The duration is shown followed by two apostrophes, for example 12''.
            vDuration.text = "${((mt.message.content as VoiceMessage).duration)}''"
            calculateVoiceWidth()
            refreshUIPlaying()
        }

        /**
         * Width is voiceDefaultWidth plus a share of voiceScalingWidth: 70% spread over 0–20 s,
         * 20% more over 20–40 s and the last 10% over 40–60 s, with durations clamped to 0..60.
         * With a 40 px default and 300 px scaling, 10 s gives 145 px, 30 s gives 280 px and 60 s
         * gives 340 px.
         */
        private fun calculateVoiceWidth(){
            var mDuration = (mt.message.content as VoiceMessage).duration
            if(mDuration<0) mDuration=0
            else if(mDuration>60) mDuration=60
            if(mDuration<=20){
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.7F * mDuration/20).toInt()
            }else if(mDuration<=40){
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.7F + voiceScalingWidth*0.2F * (mDuration-20)/20).toInt()
            }else{
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.9F + voiceScalingWidth*0.1F * (mDuration-40)/20).toInt()
            }
        }

        /**
         * Starts or stops the icon's animation to match isPlayingVoice, and does nothing when the
         * drawable is not an AnimationDrawable. It is called on each bind and from the playback
         * callbacks.
         */
        fun refreshUIPlaying(){
            // 动画
            vVoiceImage.drawable?.let {
                if(it is AnimationDrawable){
                    if(isPlayingVoice) it.start()
                    else it.stop()
                }
            }
        }
    }

    /**
     * Received voice bubble, the same as the sent one in sizing and animation;
     * VoiceViewHolder2ClickListener toggles its playback.
     */
    inner class VoiceViewHolder2(itemView:View):ChatViewHolder(itemView){
        val voiceDefaultWidth = convertDpToPx(20F)
        val voiceScalingWidth = convertDpToPx(150F)
        val vDuration: TextView = itemView.findViewById<TextView>(R.id.vDuration)!!
        var vVoice = itemView.findViewById<TextView>(R.id.vVoice)!!
        val vVoiceImage: ImageView = itemView.findViewById<ImageView>(R.id.vVoiceImage)!!
        var isPlayingVoice: Boolean = false

        init{
            vBubble!!.setOnClickListener(VoiceViewHolder2ClickListener(this))
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            vDuration.text = "${((mt.message.content as VoiceMessage).duration)}''"
            calculateVoiceWidth()   // 语音条宽度调整
            refreshUIPlaying()      // 语音动画
        }

        private fun calculateVoiceWidth(){
            var mDuration = (mt.message.content as VoiceMessage).duration
            if(mDuration<0) mDuration=0
            else if(mDuration>60) mDuration=60
            if(mDuration<=20){
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.7F * mDuration/20).toInt()
            }else if(mDuration<=40){
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.7F + voiceScalingWidth*0.2F * (mDuration-20)/20).toInt()
            }else{
                vVoice.width = (voiceDefaultWidth + voiceScalingWidth*0.9F + voiceScalingWidth*0.1F * (mDuration-40)/20).toInt()
            }
        }

        fun refreshUIPlaying(){
            // 动画
            vVoiceImage.drawable?.let {
                if(it is AnimationDrawable){
                    if(isPlayingVoice) it.start()
                    else it.stop()
                }
            }
        }
    }

    /**
     * Sent text-image bubble. It shows the title, content and optional image of a
     * MsgTextImageMessage and opens a detail screen through TextImageViewHolder1ClickListener. The
     * layout must contain vBubble, or init throws.
     */
    inner class TextImageViewHolder1(itemView: View) : ChatViewHolder(itemView) {
        val vTip = itemView.findViewById<TextView>(R.id.vTip)
        val vContent = itemView.findViewById<TextView>(R.id.vContent)
        val vImage = itemView.findViewById<ImageView>(R.id.vImage)

        init {
            vBubble!!.setOnClickListener(TextImageViewHolder1ClickListener(vBubble!!, this))
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            (mt.message.content as MsgTextImageMessage).let {
                vTip.text = it.title
                vContent.text = it.content
                // With no image, the view is hidden and reset to the gray shape, so a recycled row
                // does not keep an earlier picture.
                if (it.image.isNullOrEmpty()) {
                    vImage.visibility = View.GONE
                    vImage.setImageResource(R.drawable.b_gray_e3e3e3_shape)
                } else {
                    vImage.visibility = View.VISIBLE
                    Glide.with(itemView.context)
                            .load(it.image)
                            .into(vImage)
                }
            }
        }
    }

    /**
     * Received text-image bubble: the same as the sent one, except the image is center-cropped and
     * clicks go to TextImageViewHolder2ClickListener.
     */
    inner class TextImageViewHolder2(itemView: View) : ChatViewHolder(itemView) {
        val vTip = itemView.findViewById<TextView>(R.id.vTip)
        val vContent = itemView.findViewById<TextView>(R.id.vContent)
        val vImage = itemView.findViewById<ImageView>(R.id.vImage)

        init {
            vBubble!!.setOnClickListener(TextImageViewHolder2ClickListener(vBubble!!, this))
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            (mt.message.content as MsgTextImageMessage).let {
                vTip.text = it.title
                vContent.text = it.content
                if (it.image.isNullOrEmpty()) {
                    vImage.visibility = View.GONE
                    vImage.setImageResource(R.drawable.b_gray_e3e3e3_shape)
                } else {
                    vImage.visibility = View.VISIBLE
                    Glide.with(itemView.context)
                            .load(it.image)
                            .apply(GlideOptions.CenterCrop)
                            .into(vImage)
                }
            }
        }
    }

    /**
     * System notice row for either direction. The whole row is hidden when the MsgSysMessage
     * content is empty and shown otherwise, since rows are reused.
     */
    private inner class SysViewHolder(itemView: View) : ChatViewHolder(itemView) {
        val vTip = itemView.findViewById<TextView>(R.id.vTip)
        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            (mt.message.content as MsgSysMessage).let {
                vTip.text = it.content
                itemView.visibility = if (vTip.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Sent raffle bubble with title and content. When vBubble is missing, it simply skips the
     * click listener.
     */
    inner class RaffleViewHolder1(itemView: View) : ChatViewHolder(itemView) {
        val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
        val vContent = itemView.findViewById<TextView>(R.id.vContent)

        init {
            vBubble?.setOnClickListener(RaffleViewHolder1ClickListener(vBubble, this))
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            (mt.message.content as MsgRaffleMessage).let {
                vTitle.text = it.title
                vContent.text = it.content
            }
        }
    }

    /**
     * Received raffle bubble; its bubble click listener does nothing.
     */
    inner class RaffleViewHolder2(itemView: View) : ChatViewHolder(itemView) {
        val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
        val vContent = itemView.findViewById<TextView>(R.id.vContent)

        init {
            vBubble!!.setOnClickListener { }
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            (mt.message.content as MsgRaffleMessage).let {
                vTitle.text = it.title
                vContent.text = it.content
            }
        }
    }

    /**
     * Row for the loading sentinel; it starts its animation whenever it is created or bound.
     */
    inner class LoadingViewHolder(itemView: View) : ChatViewHolder(itemView) {
        private val vLoading = itemView.findViewById<ImageView>(R.id.vLoading)

        init{
            // The holder registers itself with the adapter on creation and starts animating.
            // notifyUILoadingRemove stops it through this reference. Only the most recently
            // created or bound loading holder is kept.
            loadingViewHolder = this
            refresh(true) // 加载中
        }

        override fun refresh(value: List<UIMessage>, position: Int) {
            super.refresh(value, position)
            loadingViewHolder = this
            refresh(true) // 加载中
        }

        /**
         * Shows and animates the indicator, or stops it and makes it INVISIBLE so the row keeps
         * its space. The animation runs only when the drawable is an AnimationDrawable.
         */
        fun refresh(display: Boolean) {
            vLoading.apply {
                if (display){
                    visibility = View.VISIBLE;
                    if(vLoading.drawable!=null && vLoading.drawable is AnimationDrawable) (vLoading.drawable as AnimationDrawable).start()
                }else {
                    if(vLoading.drawable!=null && vLoading.drawable is AnimationDrawable) (vLoading.drawable as AnimationDrawable).stop()
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Not a ChatViewHolder, so onBindViewHolder never binds it; its empty view is hidden at
     * creation.
     */
    private class UnhandledViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        init { itemView.visibility = View.GONE }
    }

    // ~ inner Class ========================================

    class ImgSizeInfo(val w: Int, val h: Int)

    /**
     * Hooks reached through cb. onPictureClick gets the clicked view, the chosen URI, the list to
     * browse and the row position. onMessageResend gets the failure icon, the message and the
     * position.
     */
    interface Callback{
        fun onPictureClick(view: ImageView, uri: Uri, uriList: List<Uri>, position: Int)

        fun onMessageResend(view: View, resendMsg: Message, position: Int)
    }
}
