/*
 * Screen for composing and publishing a group notice of one of two content types, with optional
 * pictures, an optional send time and a set of tourist recipients. The notice is posted to the
 * server and then pushed into the group chat. Publishing runs through requestCreateMsg1Content,
 * which calls itself again as each prerequisite is met: pending pictures are uploaded by
 * uploadBatch, an empty recipient list is fetched, and only then is createMsgContent called. Every
 * step reports progress and results through one Sneaker, kept in requestSneaker and driven by
 * notifyRequestingMessageChange. The title menu button is disabled while a request runs and
 * re-enabled on each failure path. The template and member pickers return their choices through
 * onActivityResult.
 */
package com.android.travelorange.business.group

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.v7.widget.GridLayoutManager

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.MsgContentInfoCreateResp
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.asyncTask
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.info
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toast2
import com.android.travelorange.toJson
import com.android.travelorange.business.message.GroupMemberListActivity
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.picker.DateTimePickerDialog
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import java.util.Calendar

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import kotlinx.android.synthetic.main.group_msg_1_create_activity.*

import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * Activity that expects string extras "groupId" and "contentType" in its launching intent; it
 * finishes itself after a successful publish.
 */
class GroupMsg1CreateActivity : BaseActivity() {

    /**
     * Set once in onCreate, then used as the query key for members, as the group of the created
     * content and as the chat conversation target.
     */
    lateinit private var groupId: String
    /**
     * Parsed from a string extra; only TYPE_REMIND and TYPE_SAFETY survive onCreate, and every
     * later when block branches on these two values only.
     */
    private var contentType: Int = 0
    /**
     * Recipients of the notice, replaced wholesale either by the member-picker result or by the
     * automatic fetch when the list is empty at publish time; also sent to the picker as its
     * preselection.
     */
    private val touristList = mutableListOf<GuideInfo>()
    lateinit private var pictureEntityAdapter2: PictureEntityAdapter2
    /**
     * Stays null until the user picks a time; publishing fills in the current time if it is still
     * null, and the value then stays set for later retries.
     */
    private var cSendTime: Calendar? = null
    /**
     * Kept so a request that is already showing progress updates the same bar instead of stacking
     * a new one.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * Cleared at the start of each publish attempt; error handlers fill in a type-specific default
     * only when it is null or empty.
     */
    var sneakerResultMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_1_create_activity)
        groupId = intent.getStringExtra("groupId")
        // A missing or non-numeric extra throws here, before any view listener is attached.
        contentType = intent.getStringExtra("contentType").toInt()
        when (contentType) {
            MsgTextImageMessage.TYPE_REMIND -> {
                layTitle!!.title("发布行程通知")
                vInput.hint = "请输入你要发布的行程通知.."
            }
            MsgTextImageMessage.TYPE_SAFETY -> {
                layTitle!!.title("发布安全提醒")
                vInput.hint = "请输入你要发布的安全提醒.."
            }
            else -> throw IllegalArgumentException("GroupMsg1CreateActivity onCreate unhandledType $contentType")
        }
        // The title menu is the publish button; its enabled state is what guards against a second
        // concurrent publish.
        layTitle!!.vMenu!!.setOnClickListener {
            requestCreateMsg1Content()
        }
        layTime.setOnClickListener {
            // The picker opens preset to ten minutes from now: opened at 14:05, it starts at
            // 14:15.
            DateTimePickerDialog.Builder(this).apply {
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.MINUTE, 10)
                setDefaultValue(calendar)
                setOnDateTimeSelectedListener(object : DateTimePickerDialog.OnDateTimeSelectedListener {
                    override fun onDateTimeSelected(result: Calendar) {
                        // The chosen Calendar is kept as is for the request, and the label shows
                        // it formatted to the minute.
                        cSendTime = result
                        vTime.text = result.info("yyyy-MM-dd HH:mm")
                    }
                })
            }.create().show()
        }
        // Returning false hides the keyboard but still lets the grid handle the touch, so
        // scrolling and taps keep working.
        layPictures.setOnTouchListener { _, _ ->
            layPictures.hideSoftKeyboard()
            false
        }
        layPictures.layoutManager = GridLayoutManager(layPictures.context, 3)
        layPictures.itemAnimator = ScaleInAnimator()
        layPictures.addItemDecoration(SpaceItemDecoration(layPictures.context).setSpace(6f))
        // The adapter starts with an empty mutable list; its pictureInfoList is the single source
        // read by both the upload and the publish steps.
        pictureEntityAdapter2 = PictureEntityAdapter2(iwHelper()).apply {
            layPictures.adapter = this
            set(mutableListOf())
        }
        layTemplate.setOnClickListener {
            // The template list is filtered by the current type, passed as a string; the chosen
            // text comes back under TEMPLATE_VALUE.
            startActivityForResult(GroupMsg1TemplateListActivity::class.java,
                    RequestCode.TEMPLATE_VALUE,
                    arrayOf("contentType"),
                    arrayOf(contentType.toString()))
        }
        layTarget.setOnClickListener {
            // The current recipients are serialized as the picker's default selection, so
            // reopening it shows the previous choice.
            startActivityForResult(GroupMemberListActivity::class.java,
                    RequestCode.MEMBER_LIST,
                    arrayOf("groupId", "defaultSelected"),
                    arrayOf(groupId, toJson(touristList)))
        }
    }

    /**
     * Each call resolves the first unmet prerequisite and returns, and the callbacks of that step
     * call it again. Pictures come first, then recipients, then the create request.
     */
    private fun requestCreateMsg1Content() {
        // Empty input only shows a type-specific toast; no request starts and the menu stays
        // enabled.
        if (vInput.text.isEmpty()) {
            when (contentType) {
                MsgTextImageMessage.TYPE_REMIND -> toast2("请输入你要发布的行程通知内容")
                MsgTextImageMessage.TYPE_SAFETY -> toast2("请输入你要发布的安全提醒内容")
            }
        } else {
            sneakerResultMessage = null
            // A picture is pending when it has a local URI but no remote uri yet. After an upload
            // sets uri, this check finds nothing, and the next pass moves on to recipients.
            val localPicture = pictureEntityAdapter2.pictureInfoList.firstOrNull {
                it.localUri != null && it.uri == null
            }
            if (localPicture != null) {
                uploadBatch()
            } else {
                // With no recipients chosen, the whole tourist list of the group becomes the
                // audience.
                if (touristList.isEmpty()) {
                    notifyRequestingMessageChange("正在获取游客成员列表")
                    layTitle!!.vMenu!!.isEnabled = false
                    requester().queryGroupMemberTouristList(
                            groupId).requestSchedulers().attach(this).subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                        override fun onSuccess(response: GuideInfo) {
                            // An empty visitor list ends the attempt with an auto-dismissed
                            // failure bar. A non-empty one replaces touristList and re-enters,
                            // which now reaches the publish branch.
                            if (response.visitorList.isEmpty()) {
                                notifyRequestingMessageChange("暂无游客成员", true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                layTitle!!.vMenu!!.isEnabled = true
                            } else {
                                touristList.clear()
                                touristList.addAll(response.visitorList)
                                requestCreateMsg1Content()
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            if (sneakerResultMessage.isNullOrEmpty()) {
                                sneakerResultMessage = "游客成员列表获取失败"
                            }
                            // When the device has no network, the no-network text is shown instead
                            // of the stored failure message.
                            val hasNetwork = Candy.hasNetwork()
                            notifyRequestingMessageChange(if (hasNetwork) sneakerResultMessage!! else "暂无网络环境",
                                    true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                            layTitle!!.vMenu!!.isEnabled = true
                        }
                    })
                } else {
                    notifyRequestingMessageChange("正在发布")
                    hideSoftKeyboard()
                    if (cSendTime == null) {
                        cSendTime = Calendar.getInstance()
                    }
                    val pictureList = mutableListOf<String>()
                    // Only entries with a remote uri are sent, as their string form, so pictures
                    // without one are left out.
                    pictureEntityAdapter2.pictureInfoList.filter { it.uri != null }.forEach {
                        pictureList.add(it.uri!!.toString())
                    }
                    val touristUserIdList = mutableListOf<String>()
                    // Recipients are sent as a JSON array of their user ids as strings.
                    touristList.forEach {
                        touristUserIdList.add(it.userId.toString())
                    }
                    // The send time goes out as seconds, and both lists are sent as JSON text.
                    requester().createMsgContent(groupId,
                            contentType,
                            vInput.text.toString(),
                            toJson(pictureList),
                            cSendTime!!.timeInSeconds(),
                            toJson(touristUserIdList)).requestSchedulers().attach(this).subscribe(object : SimpleObserver<MsgContentInfoCreateResp, MsgContentInfoCreateResp>() {
                        // On success the menu is not re-enabled, because the screen finishes after
                        // the bus event is posted.
                        override fun onSuccess(response: MsgContentInfoCreateResp) {
                            when (contentType) {
                                MsgTextImageMessage.TYPE_REMIND -> {
                                    notifyRequestingMessageChange("行程通知已发布",
                                            true, R.mipmap.sneaker_success)
                                    // The chat message carries the first uploaded picture URL, or
                                    // an empty string when there are none.
                                    tryToSendChatMessage(response.noticeId, "行程通知", vInput.text.toString(), if (pictureList.isEmpty()) "" else pictureList[0])
                                }
                                MsgTextImageMessage.TYPE_SAFETY -> {
                                    notifyRequestingMessageChange("安全提醒已发布",
                                            true, R.mipmap.sneaker_success)
                                    tryToSendChatMessage(response.noticeId, "安全提醒", vInput.text.toString(), if (pictureList.isEmpty()) "" else pictureList[0])
                                }
                            }
                            postEvent(Bus.MSG_CONTENT_CREATED)
                            asyncTask(Runnable {
                                finish()
                            })
                        }

                        // Both branches follow the same steps and differ only in the default
                        // failure text for the type.
                        override fun onError(e: Throwable) {
                            super.onError(e)
                            when (contentType) {
                                MsgTextImageMessage.TYPE_REMIND -> {
                                    if (sneakerResultMessage.isNullOrEmpty()) {
                                        sneakerResultMessage = "行程通知发布失败"
                                    }
                                    val hasNetwork = Candy.hasNetwork()
                                    notifyRequestingMessageChange(if (hasNetwork) sneakerResultMessage!! else "暂无网络环境",
                                            true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                }
                                MsgTextImageMessage.TYPE_SAFETY -> {
                                    if (sneakerResultMessage.isNullOrEmpty()) {
                                        sneakerResultMessage = "安全提醒发布失败"
                                    }
                                    val hasNetwork = Candy.hasNetwork()
                                    notifyRequestingMessageChange(if (hasNetwork) sneakerResultMessage!! else "暂无网络环境",
                                            true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                                }
                            }
                            layTitle!!.vMenu!!.isEnabled = true
                        }
                    })
                }
            }
        }
    }

    /**
     * Disables publishing, emits every adapter entry that has a local URI, and maps each one
     * through upload. When all results arrive, it re-enters requestCreateMsg1Content.
     */
    private fun uploadBatch() {
        notifyRequestingMessageChange("正在上传图片资料")
        layTitle!!.vMenu!!.isEnabled = false
        Flowable.create(object : FlowableOnSubscribe<PictureEntity> {
            override fun subscribe(e: FlowableEmitter<PictureEntity>) {
                // The filter checks only localUri, so entries that already have a remote uri are
                // emitted here as well.
                pictureEntityAdapter2.pictureInfoList.filter { it.localUri != null }.forEach {
                    e.onNext(it)
                }
                e.onComplete()
            }
        }, BackpressureStrategy.BUFFER)
                .flatMap(Function<PictureEntity, Publisher<PictureEntity>> {
                    upload(it)
                })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Subscriber<PictureEntity> {

                    internal lateinit var subscription: Subscription

                    // Demand starts at one and is raised by one per item, so results keep flowing
                    // until onComplete.
                    override fun onSubscribe(s: Subscription) {
                        logd("uploadBatch onSubscribe")
                        subscription = s
                        s.request(1)
                    }

                    override fun onNext(t: PictureEntity) {
                        logd("uploadBatch onNext $t")
                        subscription.request(1)
                    }

                    // The first failed picture ends the whole batch, shows a failure bar and
                    // re-enables the menu; onComplete is not reached.
                    override fun onError(t: Throwable) {
                        loge("uploadBatch onError ${t.message}")
                        notifyRequestingMessageChange("图片上传失败",
                                true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                        layTitle!!.vMenu!!.isEnabled = true
                    }

                    // By now each emitted entry has a remote uri, so the re-entered call skips
                    // uploading.
                    override fun onComplete() {
                        logd("uploadBatch onComplete")
                        requestCreateMsg1Content()
                    }
                })
    }

    /**
     * A new upload token is fetched for each picture; the file is then compressed and uploaded on
     * the io scheduler. The result is delivered once on the UI thread, followed by completion.
     */
    private fun upload(pictureEntity: PictureEntity) = object : Publisher<PictureEntity> {
        override fun subscribe(s: Subscriber<in PictureEntity>) {
            val url = pictureEntity.localUri!!.path
            requester().queryUploadToken().requestSchedulers().attach(this@GroupMsg1CreateActivity).subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                override fun onSuccess(response: PictureUploadTokenInfo) {
                    PictureHelper.compress(url).flatMap {
                        PictureHelper.upload(it, response)
                    }.subscribeOn(Schedulers.io()).subscribe({
                        runOnUiThread {
                            // Setting uri here is what moves the entry out of the pending state
                            // checked by requestCreateMsg1Content.
                            pictureEntity.uri = Uri.parse(it)
                            s.onNext(pictureEntity)
                            s.onComplete()
                        }
                    }, {
                        runOnUiThread {
                            s.onError(it)
                        }
                    })
                }

                // Token failures go to the same subscriber, so they also abort the batch in
                // uploadBatch.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    s.onError(e)
                }
            })
        }
    }

    /**
     * Defaults give a loading bar with a white background and dark text that does not auto-hide.
     * Failure callers pass a red background, white text and autoDismiss true.
     */
    fun notifyRequestingMessageChange(message: String,
                                      autoDismiss: Boolean = false,
                                      @DrawableRes
                                      resultResId: Int? = null,
                                      backgroundColor: Int = Color.WHITE,
                                      @ColorInt
                                      txtColor: Int = 0xFF1F1F1F.toInt()) {

        // If a bar is already showing, it is updated in place with the result icon, text, colors
        // and auto-dismiss flag.
        if (requestSneaker?.isShowing == true) {
            requestSneaker?.notifyStateChanged(resultResId,
                    message,
                    backgroundColor,
                    txtColor,
                    autoDismiss)
        } else {
            // Otherwise a new bar is built with loading on. resultResId is used only on the update
            // path, so a fresh bar shows no result icon.
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setAutoHide(autoDismiss)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create().apply {
                        show()
                    }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Requests with other codes and results that are not RESULT_OK are ignored.
        when (requestCode) {
            RequestCode.TEMPLATE_VALUE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val result = data?.getStringExtra("result")
                    vInput.setText(result)
                }
            }
            RequestCode.MEMBER_LIST -> {
                if (resultCode == Activity.RESULT_OK) {
                    val result = data?.getStringExtra("result")
                    // A missing or empty result leaves the current recipients unchanged.
                    if (!result.isNullOrEmpty()) {
                        val selectedList = fromJson<List<GuideInfo>>(result!!, object : TypeToken<List<GuideInfo>>() {

                        }.type)
                        touristList.clear()
                        touristList.addAll(selectedList)
                        // The label shows each recipient's toString, joined by commas.
                        vTarget.text = touristList.joinToString(",")
                    }
                }
            }
        }
    }

    /**
     * Sends a custom text-and-image message to the group conversation identified by groupId. It is
     * tagged with the current contentType and the server-side notice id.
     */
    fun tryToSendChatMessage(id: Long, title: String, content: String, image: String) {
        val conversation = Conversation()
        conversation.conversationType = Conversation.ConversationType.GROUP
        conversation.targetId = groupId

        val customizeMsg = MsgTextImageMessage(id, contentType, title, content, image)

        // The Conversation object only carries the type and target; two null arguments are passed
        // where no further message options are given.
        RongIMClient.getInstance().sendMessage(conversation.conversationType,
                conversation.targetId,
                customizeMsg,
                null,
                null,
                object : IRongCallback.ISendMessageCallback {
                    // All three callbacks post the same bus event with the message, so listeners
                    // get it when it is stored, when it fails and when it succeeds, and nothing
                    // here tells these cases apart.
                    override fun onAttached(p0: Message) {
                        // 保存数据库成功
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
                    }

                    override fun onError(p0: Message, p1: RongIMClient.ErrorCode) {
                        // 发送失败
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
                    }

                    override fun onSuccess(p0: Message) {
                        // 发送成功
                        postEvent(Bus.MESSAGE_SENT_MESSAGE, p0)
                    }
                })
    }
}
