/*
 * Shows one group or private chat held by RongIMClient: it loads pages of history, sends text,
 * image and voice messages, and keeps the list in step through bus events. onCreate builds the
 * Conversation from intent extras, wires the keyboard bar, the voice button, the function panel
 * and the list, and then starts the first history load. Every send path posts MESSAGE_SENT_MESSAGE
 * at each stage, and handleBusEventImpl passes those events, along with received messages and read
 * notices for this conversation, to the adapter's insertOrUpdate or notifyReadNtf. State shared
 * across callbacks is the conversation c, the group info gi, and the flags fetchOver and
 * isQueryingHistory, which gate paging.
 */
package com.android.travelorange.business.message.chat

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.anim
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.convertTo
import com.android.travelorange.isActivityAlive
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.requestPermissions
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requester
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.RaffleStateInfo
import com.android.travelorange.business.group.GroupAssignActivity
import com.android.travelorange.business.group.GroupMapMemberPositionActivity
import com.android.travelorange.business.group.GroupMsg1ListActivity
import com.android.travelorange.business.group.GroupMsgVoteListActivity
import com.android.travelorange.business.group.raffle.RaffleCreateActivity
import com.android.travelorange.business.message.GroupMemberActivity
import com.android.travelorange.rongcloud.AudioPlayManager
import com.android.travelorange.rongcloud.AudioRecordManager
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.android.travelorange.view.recyclerview.ScrollHelper
import com.qiniu.android.storage.UpProgressHandler
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.reactivex.functions.Consumer
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import io.rong.message.ImageMessage
import io.rong.message.TextMessage
import io.rong.message.VoiceMessage
import java.util.Collections
import kotlinx.android.synthetic.main.conversation_activity.*
import sj.keyboard.widget.FuncLayout

/**
 * Screen for a single conversation; the conversation it shows is fixed in onCreate and never
 * changes after that, so every request and bus filter reads c.
 */
class ConversationActivity : BaseActivity() {

    /**
     * Panel of group actions placed inside ekBar; it is re-initialised once the current user turns
     * out to own the group.
     */
    private lateinit var simpleKeyboardFuncView: SimpleKeyboardFuncView
    private lateinit var chatLayoutManager: LinearLayoutManager

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on the voice button; the permission
     * callback reads it so a grant that arrives after the finger has lifted does not start a
     * recording.
     */
    var voicePressing: Boolean = false

    /**
     * Built in onCreate from intent extras; it is the filter for every bus event and the target of
     * every send and history query.
     */
    private lateinit var c: Conversation
    /**
     * Assigned only in loadGroupAvatarAndTitle when the group list is not empty; the title menu
     * click reads it, so that menu must stay hidden until then.
     */
    private lateinit var gi: GroupInfo
    /**
     * Title bar menu for group conversations only; it is never assigned for private chats, so
     * nothing outside the GROUP branch may touch it.
     */
    private lateinit var vMenu: View

    private lateinit var conversationAdapter1: ConversationAdapter1

    /**
     * Set while a history page is in flight, so that scroll-to-top events arriving in bursts start
     * only one RongIMClient query at a time.
     */
    private var isQueryingHistory = false
    /**
     * Becomes true once a history page comes back smaller than Candy.FETCH_SIZE; after that,
     * getHistoryMessages and onScrollToTop do nothing.
     */
    var fetchOver = false

    /**
     * AudioRecordManager hands a finished recording to this callback, which sends it as a new
     * voice message; it is registered only between onStart and onStop.
     */
    private val uiSendVoiceMessageCallback = object : AudioRecordManager.ISendMessageCallback {
        override fun onVoiceMessageSend(voiceMsg: VoiceMessage) {
            sendVoiceImage(voiceMsg)
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.conversation_activity)


        // An unknown or missing conversationType extra maps to ConversationType.NONE rather than
        // failing; targetId and the title are copied as they arrive.
        c = Conversation()
        c.conversationType = when (intent.getStringExtra("conversationType")) {
            Conversation.ConversationType.GROUP.name -> Conversation.ConversationType.GROUP
            Conversation.ConversationType.PRIVATE.name -> Conversation.ConversationType.PRIVATE
            else -> Conversation.ConversationType.NONE
        }
        c.targetId = intent.getStringExtra("targetId")
        c.conversationTitle = intent.getStringExtra("conversationTitle")
        layTitle?.title(c.conversationTitle)

        // The panel starts in non-owner mode (false); loadGroupAvatarAndTitle switches it to owner
        // mode when the group owner id matches the current user.
        this.simpleKeyboardFuncView = SimpleKeyboardFuncView(ekBar.context).apply {
            init(c.conversationType, false)
            this.listener = object : SimpleKeyboardFuncView.OnFuncClickListener {
                override fun onFuncClick(view: View, index: String?, position: Int) {
                    // index is the key of the tapped panel entry; keys not listed here do nothing.
                    // Most branches log an analytics event and then open a group screen keyed by
                    // c.targetId.
                    when (index) {
                        "raffle" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("抽奖", "群聊天"))
                            // The server's raffle state chooses the screen: isPublish == 0 opens
                            // the create page, and any other value opens the existing raffle.
                            requester.isRaffleEnable(c.targetId).requestSchedulers().attach(this@ConversationActivity).subscribe(object : SimpleObserver<RaffleStateInfo, RaffleStateInfo>() {
                                override fun onSuccess(o: RaffleStateInfo) {
                                    if (o.isPublish == 0) {
                                        startActivity(RaffleCreateActivity::class.java, mapOf("groupId" to c.targetId))
                                    } else {
                                        startActivity(RaffleActivity::class.java, mapOf("groupId" to c.targetId))
                                    }
                                }
                            }.ui(ReqUi().toast2()))
                        }
                        "assign" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("转让团", "群聊天"))
                            startActivity(GroupAssignActivity::class.java, mapOf("groupId" to c.targetId)) }
                        "finish" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("结束团", "群聊天"))
                            // Ending the group needs confirmation. Only the positive button calls
                            // finishGroup, and only a successful call posts GROUP_INFO_CHANGED so
                            // other screens reload group data.
                            AlertDialog.Builder(this@ConversationActivity)
                                    .setMessage("你是否确认结束团？")
                                    .setPositiveButton("确定", { dialog, which ->
                                        dialog.dismiss()
                                        requester.finishGroup(c.targetId)
                                                .attach(this@ConversationActivity)
                                                .requestSchedulers()
                                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                                    override fun onSuccess(o: EmptyEntity) {
                                                        postEvent(Bus.GROUP_INFO_CHANGED)
                                                    }
                                                }.ui(ReqUi().sneaker(context as RxAppCompatActivity, "正在结束该团", "该团已结束")))
                                    })
                                    .setNegativeButton("取消", { dialog, which -> dialog.dismiss() })
                                    .create()
                                    .show()
                        }
                        "remind" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("安全提醒", "群聊天"))
                            startActivity(GroupMsg1ListActivity::class.java, mapOf("groupId" to c.targetId, "contentType" to MsgTextImageMessage.TYPE_SAFETY.toString())) }
                        "notification" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("行程通知", "群聊天"))
                            startActivity(GroupMsg1ListActivity::class.java, mapOf("groupId" to c.targetId, "contentType" to MsgTextImageMessage.TYPE_REMIND.toString())) }
                        "album" -> {
                            // Picking from the album needs storage permissions; when they are
                            // denied the callback receives false and nothing happens.
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                                if (it) {
                                    RxImagePicker(this@ConversationActivity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .queryMulti(1)
                                            .attach(this@ConversationActivity)
                                            .subscribe({ result ->
                                                if (result.size > 0) {
                                                    sendImageMessage(result[0])
                                                }
                                            }, { toastPicSubscribeUnhandledError(it) })
                                }
                            })
                        }
                        "vote" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("调整行程", "群聊天"))
                            startActivity(GroupMsgVoteListActivity::class.java, mapOf("groupId" to c.targetId)) }
                        "camera" -> {
                            // The camera path asks for camera plus storage permissions and sends
                            // the captured image through the same path as album picks.
                            requestPermissions(arrayOf(Manifest.permission.CAMERA,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE), Consumer {
                                if (it) {
                                    RxImagePicker(this@ConversationActivity)
                                            .setTranslucentStatusHeight(Candy.statusBarHeight)
                                            .takeCamera()
                                            .attach(this@ConversationActivity)
                                            .subscribe({ result ->
                                                sendImageMessage(result)
                                            }, { toastPicSubscribeUnhandledError(it) })
                                }
                            })
                        }
                        "location" -> {
                            analyticsOnEvent("main_group_operating_id", arrayOf("operating",
                                    "fromPageName"), arrayOf("查看定位", "群聊天"))
                            // Group info is fetched again on each tap so the going-group check
                            // uses the current state; groups that are not in progress get a toast
                            // instead of the map.
                            requester
                                    .queryGroupInfo(c.targetId)
                                    .requestSchedulers()
                                    .attach(this@ConversationActivity)
                                    .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                                        override fun onSuccess(o: GroupInfo) {
                                            if (o.groupInfo.isGoingGroup) {
                                                startActivity(GroupMapMemberPositionActivity::class.java, mapOf("groupId" to c.targetId))
                                            } else {
                                                toast("仅进行中的团支持定位功能")
                                            }
                                        }
                                    }.ui(ReqUi().toast2()))
                        }
                    }
                }
            }
        }
        // The function panel has to be added to ekBar before any of the keyboard listeners below
        // can show it.
        ekBar.addFuncView(simpleKeyboardFuncView)


        // This overlay is visible only while the soft keyboard or the function panel is open; a
        // touch on it closes both through ekBar.reset() and is consumed, so it never reaches the
        // list beneath.
        vKeyboardInterceptor.setOnTouchListener { v, event ->
            ekBar.reset()
            return@setOnTouchListener true
        }
        ekBar.listener = object : XhsEmoticonsKeyBoard2.OnSoftKeywordStateChangedListener {
            // Opening the keyboard shrinks the list, so it scrolls to the last item to keep the
            // newest message in view.
            override fun onSoftPop(keyboardHeight: Int) {
                vKeyboardInterceptor.visibility = View.VISIBLE
                layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onSoftClose() {
                vKeyboardInterceptor.visibility = View.GONE
            }
        }
        ekBar.addOnFuncKeyBoardListener(object : FuncLayout.OnFuncKeyBoardListener {
            override fun OnFuncPop(height: Int) {
                vKeyboardInterceptor.visibility = View.VISIBLE
                layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun OnFuncClose() {
                vKeyboardInterceptor.visibility = View.GONE
            }
        })
        // The input is cleared right after the send call, whatever its outcome; resending later
        // uses the stored Message, not this text.
        ekBar.btnSend.setOnClickListener({
            sendTextMessage(ekBar.etChat.text.toString())
            ekBar.etChat.setText("")
        })


        // Threshold 50dp above the top of the voice button. MotionEvent y is relative to the
        // button, so a finger dragged higher than that goes negative past the line; at density 2,
        // cancelLine is -100px, and y = -120 marks the recording for cancel.
        val cancelLine = -convertDpToPx(ekBar, 50F)
        // Remembers the side of the cancel line the finger was last on; ACTION_UP and
        // ACTION_CANCEL read it to choose between sending and discarding.
        var lastTouchToSendState = true
        ekBar.btnVoice.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    voicePressing = true
                    // Permissions are requested on every press. Recording starts only if they are
                    // granted while the button is still held, which the voicePressing check
                    // covers.
                    ekBar.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            Consumer {
                                if (it && voicePressing) {
                                    lastTouchToSendState = true
                                    AudioRecordManager.getInstance().startRecord(layChat, c.conversationType, c.targetId)
                                }
                            })
                }
                // Releasing the finger below the line sends the recording through stopRecord,
                // which leads to uiSendVoiceMessageCallback; releasing above the line discards it
                // with destroyRecord.
                MotionEvent.ACTION_UP -> {
                    voicePressing = false

                    if (lastTouchToSendState) {
                        AudioRecordManager.getInstance().stopRecord()
                    } else {
                        AudioRecordManager.getInstance().destroyRecord()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    voicePressing = true

                    // Each move updates the send-or-cancel state and tells the recorder, so its UI
                    // can switch between the cancel hint and normal recording.
                    if (event.y < cancelLine) {
                        lastTouchToSendState = false
                        AudioRecordManager.getInstance().willCancelRecord()
                    } else {
                        lastTouchToSendState = true
                        AudioRecordManager.getInstance().continueRecord()
                    }
                }
                // A cancelled gesture, for example when a parent takes over the touch, is settled
                // by the same rule as ACTION_UP.
                MotionEvent.ACTION_CANCEL -> {
                    voicePressing = false

                    if (lastTouchToSendState) {
                        AudioRecordManager.getInstance().stopRecord()
                    } else {
                        AudioRecordManager.getInstance().destroyRecord()
                    }
                }
            }
            // Returning true keeps this button as the owner of the whole gesture, so MOVE and UP
            // events keep arriving here.
            return@setOnTouchListener true
        }


        PtrHeaderHelper.initBlank(layRefresh.context, layRefresh)
        // The pull-to-refresh frame is for visuals only. Any refresh is completed at once, and
        // older history is loaded by the ScrollHelper scroll-to-top listener.
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                if (layRefresh.isRefreshing) {
                    layRefresh.refreshComplete()
                }
            }

            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                // A pull is allowed only when the chat list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, layChat, header)
            }
        })

        chatLayoutManager = LinearLayoutManager(layChat.context)
        layChat.layoutManager = chatLayoutManager
        this.conversationAdapter1 = ConversationAdapter1().apply {
            cb = object : ConversationAdapter1.Callback {
                override fun onPictureClick(v: ImageView, uri: Uri, uriList: List<Uri>, position: Int) {
                    val imageViews = SparseArray<ImageView>()
                    // The clicked Uri is found by reference (===), not by equals, and its index is
                    // the key for the clicked ImageView in the viewer's map.
                    imageViews.put(uriList.indexOfFirst { it === uri }, v)
                    iwHelper().show(v, imageViews, uriList)
                }

                override fun onMessageResend(v: View, message: Message, position: Int) {

                    // A resend is dispatched on objectName to the matching send method, with the
                    // failed message passed along so it can be removed after the new copy is
                    // attached; other types are ignored.
                    when (message.objectName) {
                        ConversationAdapter1.Item.TYPE_TEXT -> {
                            val textMessage = message.content as TextMessage
                            sendTextMessage(textMessage.content, message)
                        }
                        ConversationAdapter1.Item.TYPE_IMAGE -> {
                            val imageMessage = message.content as ImageMessage
                            sendImageMessage(imageMessage.localUri, message)
                        }
                        ConversationAdapter1.Item.TYPE_VOICE -> {
                            val voiceMessage = message.content as VoiceMessage
                            sendVoiceImage(voiceMessage, message)
                        }
                    }
                }
            }
        }

        layChat.itemAnimator = ChatAnimator()
        layChat.adapter = conversationAdapter1

        // onScrolled is empty; only the change of scroll state matters here.
        layChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when {
                    // When the user starts dragging the list, the keyboard and the function panel
                    // close.
                    layChat.scrollState == RecyclerView.SCROLL_STATE_DRAGGING -> {
                        ekBar.reset()
                    }
                }
            }
        })



        // History loading is posted through asyncTask, which runs it on the main thread; fetchOver
        // is checked here and again inside getHistoryMessages.
        ScrollHelper.init1(layChat, layChat.layoutManager as LinearLayoutManager, object : ScrollHelper.OnScrollStateChangedListener2() {
            override fun onScrollToTop() {
                if (fetchOver) {
                    loge("onScrollToTop fetchOver true")
                } else {
                    loge("onScrollToTop  to getHistory messages  ~~~~~~")
                    asyncTask({ getHistoryMessages() })
                }
            }
        })

        // Opening the screen marks everything up to now as read and sends a read receipt.
        clearMessagesUnreadStatus()

        // The first history page loads with an empty adapter. For group chats the member menu is
        // then added and group info is requested.
        asyncTask({
            getHistoryMessages()

            if (c.conversationType == Conversation.ConversationType.GROUP) {
                // The menu is added but kept GONE. loadGroupAvatarAndTitle fades it in only after
                // gi is assigned, because the click handler reads gi.groupOwner.
                vMenu = layTitle!!.addImageMenu(R.mipmap.conversation_detail).apply {
                    setOnClickListener {
                        this@ConversationActivity.startActivity(GroupMemberActivity::class.java, mapOf(
                                "groupOwner" to "${gi.groupOwner}",
                                "targetId" to c.targetId,
                                "conversationType" to c.conversationType.name,
                                "conversationTitle" to c.conversationTitle
                        ))
                    }
                }
                vMenu.visibility = View.GONE

                loadGroupAvatarAndTitle()
            }
        })
    }

    /**
     * Asks for this one group through the chat group list call with a one-element JSON id list; an
     * empty groupList leaves gi unset and the menu hidden.
     */
    fun loadGroupAvatarAndTitle() {
        requester
                .queryUserChatGroupList(toJson(listOf(c.targetId)))
                .attach(this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {
                    override fun onSuccess(o: GroupInfo) {
                        if (o.groupList.isNotEmpty()) {
                            gi = o.groupList[0]
                            vMenu.anim(R.anim.fade_in, 0)
                            // When the current user id matches the group owner, the panel is
                            // rebuilt in owner mode; a null current user never matches.
                            if (gi.groupOwner == App.get().currentUser?.userId) {
                                simpleKeyboardFuncView.init(c.conversationType, true)
                            }
                        }
                    }
                })
    }

    /**
     * Loads one page of older messages before the oldest one shown and prepends it, or fills the
     * list on the first call. The three guards keep a finishing screen, an exhausted history or an
     * in-flight query from starting another request.
     */
    fun getHistoryMessages() {
        if (!isFinishing && !fetchOver && !isQueryingHistory) {
            isQueryingHistory = true

            // The id is captured before the async call, so the callback can tell whether this was
            // the first page even if the adapter changes in between.
            val finalLatestMessageId = conversationAdapter1.obtainLatestMessageId()

            RongIMClient.getInstance().getHistoryMessages(c.conversationType, c.targetId, finalLatestMessageId, Candy.FETCH_SIZE, object : RongIMClient.ResultCallback<List<Message>>() {
                override fun onSuccess(result: List<Message>?) {
                    if (isActivityAlive) {
                        // The flag is cleared only while the activity is alive; after teardown no
                        // later query can run anyway, because of the isFinishing guard.
                        isQueryingHistory = false

                        if (result != null && result.isNotEmpty()) {
                            // -1 from obtainLatestMessageId is treated as the first page: the list
                            // is replaced and scrolled to the end. Any other id prepends older
                            // messages through addHistory. In both cases the result list is
                            // reversed in place first.
                            if (finalLatestMessageId == -1) {
                                conversationAdapter1.set(result!!.apply { Collections.reverse(this) })
                                layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
                            } else {
                                conversationAdapter1.addHistory(result!!.apply { Collections.reverse(this) })
                            }
                        }

                        // Elvis binds tighter than <, so a null result counts as 0 and ends
                        // paging. With a page of FETCH_SIZE - 1 items, fetchOver becomes true; a
                        // full page leaves it false so another scroll to the top fetches again.
                        fetchOver = result?.size ?: 0 < Candy.FETCH_SIZE
                        if (fetchOver) {
                            conversationAdapter1.notifyUILoadingRemove()
                        }
                    }
                }

                override fun onError(error: RongIMClient.ErrorCode?) {
                    // On error only the in-flight flag is cleared, so a later scroll to the top
                    // retries the same page.
                    isQueryingHistory = false
                    loge("getHistoryMessages onError $error")
                }
            })
        }
    }

    /**
     * The sender's user info is attached to the content so receivers can show it; a null current
     * user leaves it null.
     */
    private fun sendTextMessage(message: String, resentMsg: Message? = null) {
        val msgContent = TextMessage.obtain(message)
        msgContent.userInfo = App.get().currentUser?.convertTo()

        RongIMClient.getInstance().sendMessage(c.conversationType, c.targetId, msgContent, null, null, object : IRongCallback.ISendMessageCallback {
            // onAttached fires once the message exists locally. That is when a resent failure is
            // removed from the list and the local store, so the old and new copies never show
            // together.
            override fun onAttached(message: Message) {
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }

                // Posting at attach, success and error lets handleBusEventImpl call insertOrUpdate
                // each time, so one list item shows sending, sent or failed.
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                if (isActivityAlive) {
                    layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
                }
            }

            override fun onSuccess(message: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }

            override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }
        })
    }

    /**
     * The image is announced locally first, then compressed and uploaded in onAttached, and the
     * upload result is reported to RongIMClient through the listener.
     */
    private fun sendImageMessage(pictureUri: Uri, resentMsg: Message? = null) {
        val msgContent = ImageMessage.obtain(pictureUri, pictureUri, false)
        val userInfo = App.get().currentUser?.convertTo()
        msgContent.userInfo = userInfo

        try {
            val pfd = contentResolver.openFileDescriptor(pictureUri, "r")
            val fd = pfd!!.fileDescriptor
            val opt = BitmapFactory.Options()
            // With inJustDecodeBounds set, BitmapFactory reads only the width and height without
            // decoding the pixels; they are stored as ImgSizeInfo JSON in extra.
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFileDescriptor(fd, null, opt)
            msgContent.extra = toJson(ConversationAdapter1.ImgSizeInfo(opt.outWidth, opt.outHeight))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including a null descriptor hitting !!, falls back to a 300 by 300 size
            // so extra is always filled.
            msgContent.extra = toJson(ConversationAdapter1.ImgSizeInfo(300, 300))
        }

        RongIMClient.getInstance().sendImageMessage(Message.obtain(c.targetId, c.conversationType, msgContent), null, null, object : RongIMClient.SendImageMessageWithUploadListenerCallback() {
            override fun onAttached(message: Message, listener: RongIMClient.UploadImageStatusListener) {

                // The image goes to storage with a token fetched per send; if the token request,
                // the compression or the upload fails, listener.error() marks the message as
                // failed.
                requester.queryUploadToken().requestSchedulers().attach(this@ConversationActivity).subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {
                        PictureHelper.compress(pictureUri.path)
                                .flatMap { url -> PictureHelper.upload(url, o, UpProgressHandler { s, p -> listener.update((100 * p).toInt()) }) }
                                .requestSchedulers()
                                .attach(this@ConversationActivity)
                                .subscribe({
                                    // The uploaded file's URL string becomes the remote Uri, which
                                    // RongIMClient then sends with the message.
                                    listener.success(Uri.parse(it))
                                }, { listener.error() })
                    }

                    // super.onError keeps SimpleObserver's default handling, and listener.error()
                    // then marks the message as failed.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        listener.error()
                    }
                })

                // The failed original is removed only after the new copy is attached, matching the
                // text path.
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }

                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onSuccess(p0: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }

            override fun onProgress(p0: Message, p1: Int) {
            }

            override fun onError(p0: Message, p1: RongIMClient.ErrorCode?) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
            }
        })
    }

    /**
     * Sends a recorded voice message, or resends one, through the same attach, remove, post and
     * scroll steps as text messages.
     */
    private fun sendVoiceImage(voiceMsg: VoiceMessage, resentMsg: Message? = null) {
        val userInfo = App.get().currentUser?.convertTo()
        voiceMsg.userInfo = userInfo

        RongIMClient.getInstance().sendMessage(Message.obtain(c.targetId, c.conversationType, voiceMsg),
                null, null, object : IRongCallback.ISendMessageCallback {
            override fun onAttached(message: Message) {
                if (resentMsg != null) {
                    conversationAdapter1.remove(resentMsg)
                    RongIMClient.getInstance().deleteMessages(intArrayOf(resentMsg.messageId), null)
                }

                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                layChat.scrollToPosition(conversationAdapter1.itemCount - 1)
            }

            override fun onSuccess(message: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }

            override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }
        })
    }

    /**
     * Events from other conversations are ignored; a match needs both the conversation type and
     * the target id to be equal.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.MESSAGE_RECEIVED_MESSAGE -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType
                        && msg.targetId == c.targetId) {
                    val currentPos = chatLayoutManager.findLastVisibleItemPosition()
                    // The list follows new messages only when the user is already near the bottom.
                    // With 40 items, a last visible position of 37 scrolls (37 >= 37), while 30
                    // leaves the view where it is.
                    if (currentPos >= conversationAdapter1.itemCount - 3) {
                        layChat.scrollToPosition(conversationAdapter1.itemCount)
                    }
                    // A message that arrives while this screen is open is marked read at once, and
                    // a receipt goes back.
                    clearMessagesUnreadStatus()
                    conversationAdapter1.insertOrUpdate(msg)
                }
            }
            Bus.MESSAGE_SENT_MESSAGE -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType
                        && msg.targetId == c.targetId) {
                    conversationAdapter1.insertOrUpdate(msg)
                }
            }
            Bus.MESSAGE_RECEIVED_READ_NTF -> {
                val msg = event.obj as Message
                if (msg.conversationType == c.conversationType
                        && msg.targetId == c.targetId) {
                    conversationAdapter1.notifyReadNtf(msg, this)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        clearMessagesUnreadStatus()
    }

    private fun clearMessagesUnreadStatus() {
        // Clears unread state up to the current time, tells other screens through
        // MESSAGE_CLEAR_UNREAD, and sends a read receipt with the same kind of timestamp.
        RongIMClient.getInstance().clearMessagesUnreadStatus(c.conversationType, c.targetId, System.currentTimeMillis(), null)
        postEvent(Bus.MESSAGE_CLEAR_UNREAD, c)
        RongIMClient.getInstance().sendReadReceiptMessage(c.conversationType, c.targetId, System.currentTimeMillis())
    }

    override fun onStart() {
        super.onStart()
        AudioRecordManager.getInstance().registerUICallback(uiSendVoiceMessageCallback)
    }

    /**
     * The voice callback is unregistered first, so stopping the recorder here cannot send a
     * half-made recording; both stopRecord and destroyRecord run, and playback is stopped.
     */
    override fun onStop() {
        AudioRecordManager.getInstance().unregisterUICallback(uiSendVoiceMessageCallback)
        AudioRecordManager.getInstance().stopRecord()
        AudioRecordManager.getInstance().destroyRecord()
        AudioPlayManager.getInstance().stopPlay()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
