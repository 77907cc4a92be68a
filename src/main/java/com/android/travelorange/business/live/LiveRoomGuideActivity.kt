/*
 * Runs a guide's live audio room: it joins an Agora voice channel and a signalling channel, counts
 * speaking time against a fixed plan, and shows listeners and chat lines in two lists. A tap on
 * the resume button asks for microphone permission, then starts the timer, joins the voice channel
 * and logs in or joins the signalling channel; a second tap leaves both and stops the timer.
 * Signalling callbacks do not touch views directly; they post Bus events that handleBusEventImpl
 * turns into chat rows or toasts. Chat rows are JSON LiveMsgInfo objects whose type picks how
 * LiveChatAdapter renders them.
 */
package com.android.travelorange.business.live

import android.Manifest
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.circleCrop
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.requestPermissions
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.zeroFill
import com.android.travelorange.business.live.sdk.AGEventHandler
import com.binaryfork.spanny.Spanny
import com.garbelor.guide.question.R

import io.agora.NativeAgoraAPI
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.live_room_guide_activity.*

class LiveRoomGuideActivity : BaseActivity() {
    private val liveHorizontalMemberAdapter = LiveHorizontalMemberAdapter()
    private val liveChatAdapter = LiveChatAdapter()
    private val agoraLiveWorkApi = App.get().agoraLiveWorkerThread()
    private val agoraSignalApi = App.get().agoraSignalApi()
    private val agoraApiAppId = App.get().agoraApiAppId()
    private val channelId = "12345"
    private val channalTitle = "演霸天"
    // Mirrors the local mute state sent to the RTC engine, so each tap on vMuteImage flips it and
    // sends the new value.
    private var isMute = false
    // True between a granted permission request and the next pause tap; it picks whether the
    // resume button joins or leaves.
    private var isGuideSpeaking = false
    // Plan length in seconds: 3600 + 240 + 10 = 3850, shown as 01:04:10 in resetRecordTimeInfo.
    private var planTotalTime = 60 * 60 + 4 * 60 + 10
    // Seconds spoken so far; pausing does not reset it, so resuming goes on counting from the old
    // total.
    private var speakingTime = 0
    // Timer from asyncInterval; kept so the pause tap and onDestroy can dispose it and stop the
    // count.
    private var speakingRecordTask: Disposable? = null

    private val members : ArrayList<LiveAccountInfo> = ArrayList()

    // Voice-channel events are only logged; it is added to the worker's event handler on join and
    // removed on leave.
    private val liveCallback = object : AGEventHandler {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            loge("liveCallback onJoinChannelSuccess channel[$channel] uid[$uid] elapsed[$elapsed]")
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            loge("liveCallback onUserOffline uid[$uid] reason[$reason]")
        }

        override fun onExtraCallback(type: Int, vararg data: Any?) {
            loge("liveCallback onExtraCallback type[$type] data[$data]")
        }
    }

    // Signalling events; set on the signal API when joining and cleared with null on leave, so no
    // callbacks reach a left activity.
    private val signalCallback = object : NativeAgoraAPI.CallBack() {
        override fun onLoginSuccess(uid: Int, fd: Int) {
            loge("agoraSignalApi  onLoginSuccess uid [$uid]  fd[$fd]")
            // Publishes the current user's id and nickname as the "info" attribute before joining,
            // so other members can fetch it by account.
            agoraSignalApi.setAttr("info", toJson(LiveAccountInfo().apply {
                this.userId = currUser.userId
                this.name = currUser.nickName
            }))
            // Joins the channel only after login succeeds, because the join from
            // liveAndSignalChannelJoin is taken only when status is already 2.
            agoraSignalApi.channelJoin(channelId)
        }

        override fun onLoginFailed(ecode: Int) {
            loge("agoraSignalApi  onLoginFailed ecode [$ecode]")
            // Routed through the Bus so the toast is shown by handleBusEventImpl rather than
            // inside the callback.
            postEvent(Bus.LIVE_LOGIN_FAIL, ecode)
        }

        override fun onChannelJoined(channelID: String?) {
            loge("agoraSignalApi onChannelJoined channelID $channelID ")
			// Posts a type 2 tip, which LiveChatAdapter shows as plain text once the channel is
			// joined.
			tip("旅游桔提倡健康的直播环境。请不要传播任何违法、违规、低俗等不良的信息。")
        }

        override fun onChannelUserJoined(account: String, uid: Int) {
            loge("agoraSignalApi  onChannelUserJoined account [$account]  uid[$uid]")
            // Asks for the new member's "info" attribute; its reply is not handled by any callback
            // overridden here.
            agoraSignalApi.getUserAttr(account, "info")
        }

        override fun onChannelUserLeaved(account: String, uid: Int) {
            loge("agoraSignalApi  onChannelUserLeaved account [$account]  uid[$uid]")
        }

        override fun onMessageSendError(messageID: String, ecode: Int) {
            loge("agoraSignalApi  onMessageSendError  messageID = $messageID  ecode = $ecode ")
        }

        override fun onMessageChannelReceive(channelID: String, account: String, uid: Int, msg: String) {
            loge("agoraSignalApi  onMessageChannelReceive  account = $account uid = $uid msg = $msg")
            // Only messages for this room's channel go on to the chat; others are logged and
            // dropped.
            if(channelID == channelId) {
                receivedMsg(msg)
            }

        }

        override fun onMessageInstantReceive(account: String, uid: Int, msg: String) {
            loge("agoraSignalApi  onMessageInstantReceive  account = $account uid = $uid msg = $msg")
        }

        override fun onLogout(i: Int) {
            loge("agoraSignalApi  onLogout i[$i]")
            postEvent(Bus.LIVE_LOGOUT, i)
        }

        override fun onMessageSendSuccess(messageID: String) {
            loge("agoraSignalApi  onMessageSendSuccess  messageID = $messageID ")
        }

        override fun onLog(txt: String) {
        }

        override fun onError(name: String?, ecode: Int, desc: String?) {
            loge("agoraSignalApi  onError name [$name]  ecode[$ecode]  desc[$desc]")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_room_guide_activity)
        // vRecycler holds the chat list through LiveChatAdapter, which gains rows as
        // LIVE_NEW_MESSAGE events arrive.
        initialAdapter(vRecycler, listOf(liveChatAdapter))
        layMembers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        layMembers.adapter = liveHorizontalMemberAdapter
        // The listener strip is filled from fixed entries; type 0 and 1 pick a badge in the member
        // ViewHolder, and type 2 hides it.
        members.add(LiveAccountInfo().apply {
            this.type = 0
            this.icon = "http://img5.imgtn.bdimg.com/it/u=2612050777,637755064&fm=27&gp=0.jpg"
        })

        members.add(LiveAccountInfo().apply {
            this.type = 1
            this.icon = "http://img3.imgtn.bdimg.com/it/u=4164636213,1136469274&fm=27&gp=0.jpg"
        })
        members.add(LiveAccountInfo().apply {
            this.type = 1
            this.icon = "http://img0.imgtn.bdimg.com/it/u=1763044357,684998663&fm=27&gp=0.jpg"
        })
        members.add(LiveAccountInfo().apply {
            this.type = 0
            this.icon = "http://img4.imgtn.bdimg.com/it/u=356810679,291679453&fm=27&gp=0.jpg"
        })
        members.add(LiveAccountInfo().apply {
            this.type = 0
            this.icon = "http://img1.imgtn.bdimg.com/it/u=2544006978,3343163861&fm=27&gp=0.jpg"
        })
        members.add(LiveAccountInfo().apply {
            this.type = 1
            this.icon = "http://img4.duitang.com/uploads/item/201410/03/20141003160129_nUfjf.thumb.700_0.jpeg"
        })
        members.add(LiveAccountInfo().apply {
            this.type = 2
            this.icon = "http://img4.duitang.com/uploads/item/201411/09/20141109142633_ncKBY.thumb.700_0.jpeg"
        })


        // set copies the list, so later changes to members do not show until set is called again.
        liveHorizontalMemberAdapter.set(members)
        vMemberCount.text = "${members.size}位听众"
        // Draws 00:00:00 against the plan before any timer runs.
        resetRecordTimeInfo()
        vResume.setOnClickListener {
            if (!isGuideSpeaking) {
			    liveAndSignalChannelJoin()
            }
            else {
				// Leaves both channels before the state flip and timer stop; speakingTime is kept
				// for the next resume.
				liveAndSignalChannelLeave()
                isGuideSpeaking = false
                vResumeText.text = "继续讲解"
                vResume.setImageResource(R.drawable.live_resume_selector)
                speakingRecordTask?.dispose()
			}
		}
        vMuteImage.setOnClickListener {
            isMute = !isMute
            // Mutes only the local outgoing stream; the isMute flag and the icon follow the same
            // value.
            agoraLiveWorkApi.getRtcEngine().muteLocalAudioStream(isMute)
            if(isMute) {
                vMuteImage.setImageResource(R.mipmap.live_mute_pressed)
            }else {
                vMuteImage.setImageResource(R.mipmap.live_mute_normal)
            }

        }

        val avatar = "http://img0.imgtn.bdimg.com/it/u=4257294049,3759772209&fm=26&gp=0.jpg"
        avatar.asImageInto(vAvatar, circleCrop(), null)
        vDisplayName.text = "演霸天"
        vScenicSpot.text = "北京de故宫"
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Hardware volume keys then adjust the voice-call stream while this activity is in front,
        // the stream the audio room plays on.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    // Splits the second counts into hours, minutes and seconds and writes "spoken / plan" into
    // vTime, with each part passed through zeroFill.
    internal fun resetRecordTimeInfo() {
        // Strictly greater, so the spoken time turns red only from 3851 seconds on, not at exactly
        // the plan length.
        val isOverflow = speakingTime > planTotalTime
        val speakingHour: Int = speakingTime / 3600
        // Example: 3725 seconds gives 3725 / 3600 = 1 hour, 3725 % 3600 = 125, 125 / 60 = 2
        // minutes and 125 % 60 = 5 seconds.
        val speakingMin: Int = speakingTime % 3600 / 60
        val speakingSec: Int = speakingTime % 3600 % 60

        val planHour: Int = planTotalTime / 3600
        val planMin: Int = planTotalTime % 3600 / 60
        val planSec: Int = planTotalTime % 3600 % 60
        vTime.text = Spanny().apply {
            append("已讲解 ")

            if (isOverflow) {
                this.append("${speakingHour.zeroFill()}:${speakingMin.zeroFill()}:${speakingSec.zeroFill()}",
                        ForegroundColorSpan(Color.RED))
            }
            else {
                append("${speakingHour.zeroFill()}:${speakingMin.zeroFill()}:${speakingSec.zeroFill()}")
            }

            append(" / ")
            append("计划 ${planHour.zeroFill()}:${planMin.zeroFill()}:${planSec.zeroFill()}")
        }
    }

    // Nothing happens if RECORD_AUDIO is denied: the button stays in its paused state and no
    // channel is joined.
    internal fun liveAndSignalChannelJoin() {
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), Consumer<Boolean> { allGranted ->
            if(allGranted) {
                isGuideSpeaking = true
                vResumeText.text = "正在讲解"
                vResume.setImageResource(R.mipmap.live_pause)
                // Each tick adds one to speakingTime and redraws the label, so the display treats
                // one tick as one second.
                speakingRecordTask = asyncInterval(1, 1, Runnable {
                    speakingTime++
                    resetRecordTimeInfo()
                })
                agoraLiveWorkApi.getRtcEngine().enableLocalAudio(true)
                // The guide sends audio but hears no remote streams in this room.
                agoraLiveWorkApi.getRtcEngine().muteAllRemoteAudioStreams(true)
                // Arguments 500 and 3 are the interval and smoothing for volume reports, which
                // arrive through the worker's event handler.
                agoraLiveWorkApi.getRtcEngine().enableAudioVolumeIndication(500, 3)
                agoraLiveWorkApi.eventHandler().addEventHandler(liveCallback)
                agoraLiveWorkApi.joinChannel(channelId, currUser.userId.toInt())

                // The callback must be set before login2 or channelJoin, or onLoginSuccess and
                // onChannelJoined would not reach this activity.
                agoraSignalApi.callbackSet(signalCallback)
                // Status 0 logs in first and the join follows in onLoginSuccess; status 2 joins at
                // once; any other status does neither.
                if(agoraSignalApi.status == 0) {
                    agoraSignalApi.login2(agoraApiAppId, "${currUser.userId}", "_no_need_token", 0, "", 5, 1)
                }
                else if(agoraSignalApi.status == 2) {
                    agoraSignalApi.channelJoin(channelId)
                }
            }
        })

    }

    // Removes the handlers before leaving, so leave events are not delivered to this activity.
    internal fun liveAndSignalChannelLeave() {
        agoraLiveWorkApi.eventHandler().removeEventHandler(liveCallback)
        agoraLiveWorkApi.leaveChannel(channelId)
        agoraSignalApi.callbackSet(null)
        agoraSignalApi.channelLeave(channelId)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the timer and leaves both channels whether or not a join ever took place.
        speakingRecordTask?.dispose()
        liveAndSignalChannelLeave()

    }

    // Builds a type 1 row, which LiveChatAdapter renders as the given name followed by the
    // joined-room text.
    private fun memberJoined(who : String) {
        postEvent(Bus.LIVE_NEW_MESSAGE, LiveMsgInfo().apply {
            this.type = 1
            this.content = who
        })
    }

    private fun tip(content : String) {
        postEvent(Bus.LIVE_NEW_MESSAGE, LiveMsgInfo().apply {
            this.type = 2
            this.content = content
        })
    }

    // Malformed JSON is caught and printed, so a bad message is dropped and the room keeps
    // running.
    private fun receivedMsg(messageJson : String) {
        try {
            fromJson(messageJson, LiveMsgInfo::class.java).apply {
               postEvent(Bus.LIVE_NEW_MESSAGE, this)

            }
        }catch (e : Exception) {
            e.printStackTrace()
        }
    }

    // Acts on the events posted by the signalling callbacks and the chat helpers, after the base
    // class has handled the event.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        event.act.let {
            when {
                // Each LIVE_NEW_MESSAGE appends one chat row; the payload must be a LiveMsgInfo or
                // the cast throws.
                it == Bus.LIVE_NEW_MESSAGE -> liveChatAdapter.add(event.obj as LiveMsgInfo)
                it == Bus.LIVE_LOGIN_FAIL -> toast("登录失败，请重新进入房间")
                it == Bus.LIVE_LOGOUT -> {
                    val i = event.obj as Int
                    // The two known logout codes get their own message; any other code is shown as
                    // a number.
                    when (i) {
                        102 -> toast("弹幕连接断开 [$i] reason : 断网")
                        103 -> toast("弹幕连接断开 [$i] reason : 被挤下线")
                        else -> toast("弹幕连接断开 [$i]")
                    }
                }
            }
        }
    }

    // Listener strip; ViewHolder reads the badge for each member from its type.
    class LiveHorizontalMemberAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = arrayListOf<LiveAccountInfo>()

        /**
         * Replaces the whole list and redraws every row, so calling it twice with the same source
         * does not duplicate entries.
         */
        fun set(source : List<LiveAccountInfo>) {
            dataList.clear()
            dataList.addAll(source)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.live_chat_list_member, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val o = dataList[position]
            viewHolder.refresh(o, position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            lateinit var lai : LiveAccountInfo

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vType = itemView.findViewById<ImageView>(R.id.vType)

            var pos = -1

            fun refresh(liveAccountInfo: LiveAccountInfo, position : Int) {
                lai = liveAccountInfo
                pos = position

                lai.apply {
                    this.icon.asImageInto(vAvatar, circleCrop(), null)

                    // The VISIBLE in the first two branches and GONE in else are both needed,
                    // since recycled holders keep the visibility of their last member.
                    when (this.type) {

                        0 -> {
                            vType.visibility = View.VISIBLE
                            vType.setImageResource(R.mipmap.live_tourist_tip1)
                        }

                        1 -> {
                            vType.visibility = View.VISIBLE
                            vType.setImageResource(R.mipmap.live_group_tip1)
                        }

                        else -> {
                        vType.visibility = View.GONE
                        }
                    }

                }
            }

        }
    }

    // Chat list that only grows; rows are never removed or replaced.
    class LiveChatAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = arrayListOf<LiveMsgInfo>()

         /**
          * Appends one message and marks only the new last row as inserted; for example, adding to
          * a list of 2 reports an insert at index 2 with count 1.
          */
         fun add(source : LiveMsgInfo) {
            dataList.add(source)
             notifyItemRangeInserted(dataList.size-1, 1)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.live_chat_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val o = dataList[position]
            viewHolder.refresh(o, position)
        }

        override fun getItemCount(): Int = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vText = itemView.findViewById<TextView>(R.id.vText)

            lateinit var lmi : LiveMsgInfo

            var pos = -1

            /**
             * Builds the row text from the message type: 0 is a sender line, 1 is a join notice, 2
             * is plain content, 10 is a gift line, and 3 or any other type shows empty.
             */
            fun refresh(liveMsgInfo: LiveMsgInfo, position : Int) {
                lmi = liveMsgInfo
                pos = position

                vText.text = lmi.run {

                    when(this.type) {
                        0 -> {
							Spanny().apply {

								// The sender prefix is skipped when sender is null, leaving only
								// the content.
								this@run.sender?.apply {
									// The badge is an image span whose drawable depends on the
									// sender's type, 0 for one icon and any other value for the
									// other.
									append("", ImageSpan(App.get(), 
                                            when(this.type) {
													
													0 -> R.mipmap.live_tourist_tip2
													else -> R.mipmap.live_group_tip2
												}
												))
									append(" ")
									append(this.name)
									append("：")
									
								}
                                // this@run reaches the message, since inside the sender apply
                                // block plain this is the sender.
                                append(this@run.content)		
								
							}
                        }

                        1 -> {
                            "${this.content}进入了直播间"
                        }

                        2 -> {
							this.content
                        }
						
						3 -> {
                            ""
                        }
						10 -> {
                            Spanny().apply {
								
								this@run.sender?.apply {
									append("", ImageSpan(App.get(), 
                                            when(this.type) {
													
													0 -> R.mipmap.live_tourist_tip2
													else -> R.mipmap.live_group_tip2
												}
												))
									
									append(" ")
									// The name and the gift text share one span in a fixed ARGB
									// colour, while the badge and space before them stay
									// uncoloured.
									append("${this.name} 送出爱心x1", ForegroundColorSpan(0xFFE6A843.toInt()))
								}	
							}
                        }
						else -> {
							""
						}	

                    }
                }
            }

        }
    }
}
