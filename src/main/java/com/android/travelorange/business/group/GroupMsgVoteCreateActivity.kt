/*
 * Builds a group vote from the typed text, the answer options, an end time, optional pictures and
 * the chosen tourists, then publishes it and announces it in the group chat. Clicking the title
 * menu starts requestCreateMsg1Content, which checks the form and calls itself again after each
 * prerequisite is met. If pictures are still pending it runs uploadBatch, and if touristList is
 * empty it first loads all tourists; only then does it call createMsgVote. While a request runs
 * the menu is disabled and a single Sneaker reports progress through
 * notifyRequestingMessageChange; a failure re-enables the menu.
 */
package com.android.travelorange.business.group

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.info
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.api.resp.VoteInfo
import com.android.travelorange.business.message.GroupMemberListActivity
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.ExpandedRecyclerView
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.picker.DateTimePickerDialog
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.util.Calendar

/**
 * 发布投票页面
 */
class GroupMsgVoteCreateActivity : BaseActivity() {

    /**
     * 投票类型
     */
    private var voteType = 0

    /**
     * Read from the "groupId" intent extra in onCreate and used for the tourist query, vote
     * creation and the chat conversation target.
     */
    private lateinit var groupId: String
    /**
     * Fixed message type passed into every MsgTextImageMessage that tryToSendChatMessage builds.
     */
    private val contentType = MsgTextImageMessage.TYPE_VOTE

    /**
     * 长时间请求Sneaker
     */
    private var requestSneaker: Sneaker? = null

    /**
     * 长时间请求结果消息
     */
    var sneakerResultMessage: String? = null

    /**
     * 适配器
     */
    private lateinit var pictureEntityAdapter2: PictureEntityAdapter2

    /**
     * 截止时间指针
     */
    private var cEndTime: Calendar? = null

    /**
     * Recipients of the vote: filled from the member list screen's result or, when still empty at
     * publish time, with every tourist fetched from the server; their userIds are sent as JSON.
     */
    private val touristList = ArrayList<GuideInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_vote_create_activity)

        groupId = intent.getStringExtra("groupId")

        // The menu is the single entry point of the validate, upload, fetch and publish chain.
        layTitle!!.vMenu!!.setOnClickListener {
            requestCreateMsg1Content()
        }

        findViewById<LinearLayout>(R.id.layVoteType).setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("单选", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        // 0 means single choice and 1 multiple choice; the value is passed
                        // unchanged to createMsgVote.
                        voteType = 0
                        findViewById<TextView>(R.id.vVoteType).text = "单选"
                    })
                    .addMenu("多选", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        voteType = 1
                        findViewById<TextView>(R.id.vVoteType).text = "多选"
                    })
                    .create()
                    .show()
        }

        findViewById<LinearLayout>(R.id.layTime).setOnClickListener {
            // The picker opens ten minutes ahead, e.g. at 14:00 it proposes 14:10; the chosen
            // Calendar is stored as is, and a past time is rejected only at publish time.
            val nowDate = Calendar.getInstance().apply { add(Calendar.MINUTE, 10) }
            DateTimePickerDialog.Builder(this)
                    .setDefaultValue(nowDate)
                    .setOnDateTimeSelectedListener(object : DateTimePickerDialog.OnDateTimeSelectedListener {
                        override fun onDateTimeSelected(result: Calendar) {
                            cEndTime = result
                            findViewById<TextView>(R.id.vTime).text = result.info("yyyy-MM-dd HH:mm")
                        }
                    })
                    .create()
                    .show()
        }

        val picturesView = findViewById<ExpandedRecyclerView>(R.id.layPictures)

        // Returning false only hides the keyboard and leaves the touch for the RecyclerView to
        // handle.
        picturesView.setOnTouchListener { _, _ ->
            picturesView.hideSoftKeyboard()
            false
        }
        // Pictures are laid out in a three column grid.
        picturesView.layoutManager = GridLayoutManager(picturesView.context, 3)
        picturesView.itemAnimator = ScaleInAnimator()
        picturesView.addItemDecoration(SpaceItemDecoration(picturesView.context).setSpace(6F))
        pictureEntityAdapter2 = PictureEntityAdapter2(iwHelper(), 3)
        picturesView.adapter = pictureEntityAdapter2
        pictureEntityAdapter2.set(ArrayList())

        findViewById<LinearLayout>(R.id.layTarget).setOnClickListener {
            // The current touristList goes out as "defaultSelected" JSON so the member screen can
            // preselect it; the answer comes back in onActivityResult under MEMBER_LIST.
            startActivityForResult(GroupMemberListActivity::class.java, RequestCode.MEMBER_LIST,
                    arrayOf("groupId", "defaultSelected"),
                    arrayOf(groupId, toJson(touristList)))
        }

        val vInput = findViewById<EditText>(R.id.vInput)
        val maxLength = 120
        // LengthFilter stops input at 120 characters, and the counter below shows what is left,
        // e.g. 30 typed characters display "90".
        vInput.filters = ArrayList<InputFilter>().apply { add(InputFilter.LengthFilter(maxLength)) }.toTypedArray()
        vInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.vLimit).text = "${maxLength - s.length}"
            }
        })
    }

    /**
     * Checks run in a fixed order and each failure shows an error and stops: text, options, end
     * time set, end time in the future. Then come pending uploads and the tourist fetch, which
     * both call back into this method when done, and finally the publish request.
     */
    private fun requestCreateMsg1Content() {
        val vInput = findViewById<EditText>(R.id.vInput)
        if (vInput.text.isEmpty()) {
            Candy.sneakerError(this, "请输入调整行程内容")
            return
        }
        if (!findViewById<GroupMsgVoteInputLayout>(R.id.layGroupMsgVoteInput).assert_()) {
            Candy.sneakerError(this, "请补全选项")
            return
        }
        if (cEndTime == null) {
            Candy.sneakerError(this, "请设置结束时间")
            return
        }
        if (cEndTime!!.before(Calendar.getInstance())) {
            Candy.sneakerError(this, "结束时间需在当前时间之后")
            return
        }
        // Pictures picked locally but not yet uploaded must be uploaded first
        val notUploaded = pictureEntityAdapter2.pictureInfoList.firstOrNull {
            // Pending means picked on the device (localUri set) but without a remote uri, which
            // upload sets once the file is stored.
            it.localUri != null && it.uri == null
        }
        if (notUploaded != null) {
            // uploadBatch calls this method again from onComplete, when no pending picture should
            // remain.
            uploadBatch()
            return
        }
        // No recipients chosen means all tourists of the group; they are fetched, stored, and the
        // method runs again with a non-empty list.
        if (touristList.isEmpty()) {
            notifyRequestingMessageChange("正在获取游客成员列表")
            // Disabling the menu keeps a second click from starting a parallel request.
            layTitle!!.vMenu!!.isEnabled = false
            val service = requester()
            service.queryGroupMemberTouristList(groupId).requestSchedulers().attach(this)
                    .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                        override fun onSuccess(o: GuideInfo) {
                            // A group without tourists ends the flow here with a red failure
                            // Sneaker and the menu usable again.
                            if (o.visitorList.isEmpty()) {
                                notifyRequestingMessageChange("暂无游客成员", true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                layTitle!!.vMenu!!.isEnabled = true
                            } else {
                                touristList.clear()
                                touristList.addAll(o.visitorList)
                                requestCreateMsg1Content()
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // A message already held in sneakerResultMessage wins over the default
                            // text; without network "暂无网络环境" replaces both.
                            if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "游客成员列表获取失败"
                            notifyRequestingMessageChange(
                                    if (Candy.hasNetwork()) sneakerResultMessage!!
                                    else "暂无网络环境",
                                    true,
                                    R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                            layTitle!!.vMenu!!.isEnabled = true
                        }
                    })
            return
        }
        notifyRequestingMessageChange("正在发布")
        layTitle!!.vMenu!!.isEnabled = false
        // Clears any failure text left by an earlier attempt so a publish error falls back to its
        // own default.
        sneakerResultMessage = null
        hideSoftKeyboard()
        // Only entries with a remote uri are sent; entries still holding just a localUri are left
        // out.
        val pictureList = ArrayList<String>().apply {
            pictureEntityAdapter2.pictureInfoList.forEach {
                if (it.uri != null) add(it.uri.toString())
            }
        }
        val userList = ArrayList<String>().apply {
            touristList.forEach { add(it.userId.toString()) }
        }
        val optionList = findViewById<GroupMsgVoteInputLayout>(R.id.layGroupMsgVoteInput).obtainResult()
        val service = requester()
        // Options, pictures and user ids are each sent as JSON strings, and the end time goes in
        // seconds through timeInSeconds.
        service.createMsgVote(groupId, findViewById<EditText>(R.id.vInput).text.toString()
                , toJson(optionList), voteType, cEndTime!!.timeInSeconds(),
                toJson(pictureList), toJson(userList))
                .attach(this).requestSchedulers()
                .subscribe(object : SimpleObserver<VoteInfo, VoteInfo>() {
                    override fun onSuccess(o: VoteInfo) {
                        notifyRequestingMessageChange("调整行程已发布", true, R.mipmap.sneaker_success)
                        // The first uploaded picture becomes the chat cover, or an empty string
                        // when there is none.
                        val cover = if (pictureList.isEmpty()) "" else pictureList[0]
                        // The chat message reuses the new voteId and the text field's current
                        // content under a fixed title.
                        tryToSendChatMessage(o.voteId, "调整行程", findViewById<EditText>(R.id.vInput).text.toString(), cover)
                        postEvent(Bus.MSG_CONTENT_CREATED)
                        // finish is not called directly; it is handed to asyncTask.
                        this@GroupMsgVoteCreateActivity.asyncTask(Runnable {
                            finish()
                        })
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "调整行程发布失败"
                        notifyRequestingMessageChange(
                                if (Candy.hasNetwork()) sneakerResultMessage!!
                                else "暂无网络环境",
                                true,
                                R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                        layTitle!!.vMenu!!.isEnabled = true
                    }
                })
    }

    /**
     * 批量上传
     */
    private fun uploadBatch() {
        notifyRequestingMessageChange("正在上传图片资料")
        layTitle!!.vMenu!!.isEnabled = false
        // Emits every entry that has a localUri, including ones whose uri is already set, so those
        // are uploaded again.
        Flowable.create(FlowableOnSubscribe<PictureEntity> {
            pictureEntityAdapter2.pictureInfoList.filter { it.localUri != null }.forEach { p ->
                it.onNext(p)
            }
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
                .flatMap {
                    // Each picture becomes its own upload Publisher, and flatMap merges their
                    // results.
                    upload(it)
                }
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {
                    // The subscriber pulls one item at a start and another after each onNext, so
                    // results are taken one at a time.
                    lateinit var subscription: Subscription
                    override fun onSubscribe(s: Subscription) {
                        logd("uploadBatch onSubscribe")
                        subscription = s
                        subscription.request(1L)
                    }

                    override fun onNext(s: PictureEntity) {
                        logd("uploadBatch onNext $s")
                        subscription.request(1L)
                    }

                    // The first failed upload ends the whole batch with a failure Sneaker;
                    // pictures uploaded before it keep their uri.
                    override fun onError(t: Throwable) {
                        loge("uploadBatch onError ${t.message}")
                        notifyRequestingMessageChange("图片上传失败", true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                        layTitle!!.vMenu!!.isEnabled = true
                    }

                    override fun onComplete() {
                        logd("uploadBatch onComplete")
                        // All uploads succeeded, so this run of the validation finds nothing
                        // pending and moves on.
                        requestCreateMsg1Content()
                    }
                })
    }

    /**
     * 上传
     */
    private fun upload(pictureEntity: PictureEntity) = Publisher<PictureEntity> { subscriber ->
        val url = pictureEntity.localUri!!.path
        val service = requester()
        service.queryUploadToken().requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(o: PictureUploadTokenInfo) {
                        PictureHelper.compress(url).flatMap {
                            PictureHelper.upload(it, o)
                        }.subscribeOn(Schedulers.io())
                                .subscribe(Consumer {
                                    // Setting uri is what marks this entry as uploaded for the
                                    // pending check and the publish list.
                                    pictureEntity.uri = Uri.parse(it)
                                    subscriber.onNext(pictureEntity)
                                    subscriber.onComplete()
                                }, Consumer {
                                    subscriber.onError(it)
                                })
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        subscriber.onError(e)
                    }
                })
    }

    /**
     * Reuses the Sneaker while it is showing and only changes its state, icon, colours and
     * auto-dismiss; otherwise it creates a new loading Sneaker. resultResId and autoDismiss are
     * applied only on the reuse path. By default the background is white and the text dark grey.
     */
    internal fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false,
                                               @DrawableRes resultResId: Int? = null,
                                               @ColorInt backgroundColor: Int = Color.WHITE,
                                               @ColorInt txtColor: Int = 0xFF1F1F1F.toInt()) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    /**
     * TEMPLATE_VALUE fills the text field with the returned "result"; MEMBER_LIST parses "result"
     * as a JSON list of GuideInfo and replaces touristList with it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.TEMPLATE_VALUE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                findViewById<EditText>(R.id.vInput).setText(result)
            }
        } else if (requestCode == RequestCode.MEMBER_LIST) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("result")
                // An empty or missing result leaves the current recipients unchanged.
                if (!result.isNullOrEmpty()) {
                    val selected = fromJson<List<GuideInfo>>(result!!, object : TypeToken<List<GuideInfo>>() {}.type)
                    touristList.clear()
                    touristList.addAll(selected)
                    // The target label shows each selected GuideInfo's string form, separated by
                    // commas.
                    findViewById<TextView>(R.id.vTarget).text = touristList.joinToString(",")
                }
            }
        }
    }

    /**
     * 发送消息
     */
    internal fun tryToSendChatMessage(id: Long, title: String, content: String?, image: String) {
        val c = Conversation()
        c.conversationType = Conversation.ConversationType.GROUP
        c.targetId = groupId

        val customizeMsg = MsgTextImageMessage(id, contentType, title, content, image)

        RongIMClient.getInstance().sendMessage(c.conversationType, c.targetId, customizeMsg, null, null,
                object : IRongCallback.ISendMessageCallback {
                    override fun onAttached(message: Message) {
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                    }

                    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                    }

                    override fun onSuccess(message: Message) {
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
                    }
                })
    }
}
