/*
 * Shows the members of one chat conversation, built from intent extras, in two five-column grids
 * for guides and tourists, plus a list of tourists still to register and a switch for the
 * conversation's notification setting. Both grids use MemberAdapter, which can append two marker
 * cells, userId -1 and -2, that open the add-member screen or toggle delete mode.
 * requestMemberList loads all three lists together and refills the grids. It runs on open, from
 * the title menu and on a member-changed bus event. Notification state is read from and written to
 * RongIMClient, and the switch follows each call's result.
 */
package com.android.travelorange.business.message

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.animDelay
import com.android.travelorange.anim
import com.android.travelorange.asyncTask
import com.android.travelorange.asImageInto
import com.android.travelorange.isActivityAlive
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.MemberTouristGrayInfo
import com.android.travelorange.business.group.GroupAddMemberActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SwitchView
import com.android.travelorange.view.WrappableGridLayoutManager
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.Observable
import io.reactivex.functions.Function3
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.group_member_activity.*

class GroupMemberActivity : BaseActivity() {

    // Owner's user id, parsed from a string extra; a missing or non-numeric extra makes onCreate
    // throw. Only when it equals the current user's id does the guide grid get the add and delete
    // cells.
    private var groupOwner = 0L

    // A single banner reused for progress and result; notifyRequestingMessageChange either creates
    // a new one or updates the one still showing.
    private var requestSneaker: Sneaker? = null
    private lateinit var touristMemberAdapter: MemberAdapter
    private lateinit var guideMemberAdapter: MemberAdapter

    // Conversation assembled in onCreate and shared with both adapters and every RongIM call; it
    // must be assigned before the adapters are built, since each copies it.
    private lateinit var c: Conversation
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_activity)

        groupOwner = intent.getStringExtra("groupOwner").toLong()

        val conversation = Conversation()
        // Maps the type-name extra onto the enum: "GROUP" gives GROUP, "PRIVATE" gives PRIVATE,
        // and any other value, null included, gives NONE.
        intent.getStringExtra("conversationType").let {
            conversation.conversationType = when (it) {
                Conversation.ConversationType.GROUP.name -> Conversation.ConversationType.GROUP
                Conversation.ConversationType.PRIVATE.name -> Conversation.ConversationType.PRIVATE
                else -> Conversation.ConversationType.NONE
            }
        }
        conversation.targetId = intent.getStringExtra("targetId")
        conversation.conversationTitle = intent.getStringExtra("conversationTitle")
        layTitle?.title(conversation.conversationTitle)
        c = conversation

        // The menu leaves delete mode in both grids, then reloads with the progress banner shown.
        layTitle?.vMenu?.setOnClickListener {
            guideMemberAdapter.notifyMenuRestore()
            touristMemberAdapter.notifyMenuRestore()
            requestMemberList()
        }

        layGuides.layoutManager = WrappableGridLayoutManager(layGuides.context, 5)
        guideMemberAdapter = MemberAdapter().apply {
            coversation = c
            guide = true
        }
        layGuides.adapter = guideMemberAdapter
        // Setting an empty list first makes the marker cells appear before the data arrives; for a
        // non-owner the guide grid stays empty until the load.
        guideMemberAdapter.set(ArrayList(), App.get().currentUser!!.userId == groupOwner)

        layTourist.layoutManager = WrappableGridLayoutManager(layTourist.context, 5)
        touristMemberAdapter = MemberAdapter().apply {
            coversation = c
            guide = false
        }
        layTourist.adapter = touristMemberAdapter
        // The tourist grid always gets the add and delete cells, whoever the current user is.
        touristMemberAdapter.set(ArrayList(), true)

        vGroupName.text = c.conversationTitle
        initRongIMConversationNotificationStatus()
        // The first load passes mute = true, so opening the screen shows no banner; later reloads
        // show one.
        requestMemberList(true)

        layContent.animDelay(R.anim.fade_in, 0)
    }


    // With mute true no banner is shown for progress, result or error; the lists still update.
    @SuppressLint("SetTextI18n")
    private fun requestMemberList(mute: Boolean = false) {
        if (!mute) notifyRequestingMessageChange("更新成员数据中")
        // The member list is updated only after all three requests emit, and only if all three
        // pass the response-code check. The zip result is "ok" when the lists were set and ""
        // when a check failed, which picks the sneaker. An error in any request goes to the
        // failure callback, and nothing on screen changes.
        Observable.zip(
            requester(this).queryGroupMemberGuideList(c.targetId).requestSchedulers().attach(this),
            requester(this).queryGroupMemberTouristList(c.targetId).requestSchedulers().attach(this),
            requester(this).queryGroupMemberTouristGrayList(c.targetId)
                .requestSchedulers().attach(this),
            Function3<GuideInfo, GuideInfo, MemberTouristGrayInfo, String> { objGuideList, objTouristList, objTouristGrayList ->
                if (Candy.assertRespCode(objGuideList) && Candy.assertRespCode(objTouristList) && Candy.assertRespCode(objTouristGrayList)
                ) {
                    val guideList = (objGuideList.extraReal() as GuideInfo).guideList
                    guideMemberAdapter.set(guideList, App.get().currentUser!!.userId == groupOwner)
                    // The count is omitted for an empty list: 0 guides shows the bare label, and 3
                    // guides shows the label plus "(3)". Counts come from the server lists, not
                    // from itemCount, which would include the two marker cells.
                    vGuidesTip.text = "导游${if (guideList.isEmpty()) "" else "(" + guideList.size + ")"}"

                    val visitorList = (objTouristList.extraReal() as GuideInfo).visitorList
                    touristMemberAdapter.set(visitorList, true)
                    vTouristTip.text = "游客${if (visitorList.isEmpty()) "" else "(" + visitorList.size + ")"}"

                    // The total sums both lists, so 2 guides and 5 tourists show "(7)"; it is
                    // omitted only when both are empty.
                    vAllMember.text = "全部群成员${if (visitorList.isEmpty() && guideList.isEmpty()) "" else "(" + (visitorList.size + guideList.size) + ")"}"

                    val grayList = (objTouristGrayList.extraReal() as List<MemberTouristGrayInfo>)
                    if (grayList.isNotEmpty()) {
                        vGrayTourist.text = "待注册游客(${grayList.size})"
                        // Each pending tourist is shown by its toString, one per line; the whole
                        // block is hidden when the list is empty.
                        vGrayTouristInfo.text = grayList.joinToString("\n")
                        vGrayTourist.visibility = View.VISIBLE
                        vGrayLine.visibility = View.VISIBLE
                        vGrayTouristInfo.visibility = View.VISIBLE
                    } else {
                        vGrayTourist.visibility = View.GONE
                        vGrayLine.visibility = View.GONE
                        vGrayTouristInfo.visibility = View.GONE
                    }
                    "ok"
                } else ""
            }
        ).subscribe({
            if (!mute) {
                // A non-empty zip result means all three response checks passed, so the success
                // banner is shown; otherwise the failure banner is shown.
                if (it.isNotEmpty()) notifyRequestingMessageChange("成员数据已更新", true, R.mipmap.sneaker_success, Color.WHITE)
                else notifyRequestingMessageChange("成员数据请求失败", true, R.mipmap.sneaker_failure, Color.parseColor("#ff6c6c"), Color.WHITE)
            }
        }, {
            // On a stream error the text depends on Candy.hasNetwork: one message when a network
            // exists, another when it does not.
            if (!mute) notifyRequestingMessageChange(if (Candy.hasNetwork()) "成员数据请求失败" else "暂无网络环境", true, R.mipmap.sneaker_failure, Color.parseColor("#ff6c6c"), Color.WHITE)
        })
    }


    // Reads the current notification setting once to set the switch, then installs the listener
    // that writes changes back. The switch fades in whether the read succeeds or fails.
    private fun initRongIMConversationNotificationStatus() {
        RongIMClient.getInstance().getConversationNotificationStatus(c.conversationType,
            c.targetId, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                override fun onSuccess(status: Conversation.ConversationNotificationStatus?) {
                    // Only NOTIFY counts as on; DO_NOT_DISTURB or a null status leaves the switch
                    // off.
                    vNotificationStatus.setOpened(status == Conversation.ConversationNotificationStatus.NOTIFY)
                    this@GroupMemberActivity.asyncTask(Runnable { vNotificationStatus.anim(R.anim.fade_in, 0) }, 0)
                }

                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                    this@GroupMemberActivity.asyncTask(Runnable { vNotificationStatus.anim(R.anim.fade_in, 0) }, 0)
                }
            })

        // Each toggle shows the spinner and sends the new status from asyncTask. On success the
        // switch is set to the requested state; on error it is set back to the opposite. For
        // example, turning on and getting an error returns the switch to off.
        vNotificationStatus.setOnStateChangedListener(object : SwitchView.OnStateChangedListener {
            override fun toggleToOn(view: SwitchView?) {
                vLoading1.visibility = View.VISIBLE;  (vLoading1.drawable as AnimationDrawable).start()
                this@GroupMemberActivity.asyncTask(
                    Runnable {
                        RongIMClient.getInstance().setConversationNotificationStatus(c.conversationType,
                            c.targetId, Conversation.ConversationNotificationStatus.NOTIFY, object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus?>() {
                                override fun onSuccess(status: Conversation.ConversationNotificationStatus?) {
                                    // The callback can arrive after the screen has closed, and it
                                    // touches views, so it runs only while the activity is alive.
                                    if (isActivityAlive(this@GroupMemberActivity)) {
                                        vNotificationStatus.toggleSwitch(true)
                                        (vLoading1.drawable as AnimationDrawable).stop() ; vLoading1.visibility = View.INVISIBLE
                                    }
                                }

                                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                                    if (isActivityAlive(this@GroupMemberActivity)) {
                                        vNotificationStatus.toggleSwitch(false)
                                        (vLoading1.drawable as AnimationDrawable).stop() ; vLoading1.visibility = View.INVISIBLE
                                    }
                                }
                            })
                    })
            }

            override fun toggleToOff(view: SwitchView?) {
                vLoading1.visibility = View.VISIBLE;  (vLoading1.drawable as AnimationDrawable).start()
                this@GroupMemberActivity.asyncTask(
                    Runnable {
                        RongIMClient.getInstance().setConversationNotificationStatus(c.conversationType,
                            c.targetId, Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,
                            object : RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus?>() {
                                override fun onSuccess(status: Conversation.ConversationNotificationStatus?) {
                                    if (isActivityAlive(this@GroupMemberActivity)) {
                                        vNotificationStatus.toggleSwitch(false)
                                        (vLoading1.drawable as AnimationDrawable).stop() ; vLoading1.visibility = View.INVISIBLE
                                    }
                                }

                                override fun onError(errorCode: RongIMClient.ErrorCode?) {
                                    if (isActivityAlive(this@GroupMemberActivity)) {
                                        vNotificationStatus.toggleSwitch(true)
                                        (vLoading1.drawable as AnimationDrawable).stop() ; vLoading1.visibility = View.INVISIBLE
                                    }
                                }
                            })
                    })
            }
        })
    }


    // If no banner is showing, a new one is created in loading state with the message and colors;
    // resultResId and autoDismiss apply only when a banner is already showing. For example, a
    // progress call followed by a success call turns one loading banner into a success banner that
    // dismisses itself.
    private fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null, backgroundColor: Int = Color.WHITE, txtColor: Int = Color.parseColor("#1f1f1f")) {
        if (requestSneaker == null || !requestSneaker!!.isShowing) {
            requestSneaker = Sneaker.with(this).setMessage(message).setBackgroundColor(backgroundColor)
                .setContentTextColor(txtColor)
                .setLoading(true)
                .create().apply {
                    show()
                }
        } else requestSneaker!!.apply {
            notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        }
    }

    // A member change reported on the bus reloads the lists with the progress banner shown.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.CONVERSATION_MEMBER_CHANGED) requestMemberList()
    }

    // Backs one grid. dataList holds real members, then the two marker cells when enabled. guide
    // selects which delete request is sent and is passed to the add screen.
    class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Marker cell for adding; the ViewHolder dispatches on userId -1, so a real member can
         * never be treated as a marker, since real members need a positive id to show a delete
         * icon.
         */
        private val FUN_INSERT = GuideInfo().apply {
            this.userId = -1
            this.nickName = "添加"
        }

        private val FUN_DELETE = GuideInfo().apply {
            this.userId = -2
            this.nickName = "删除"
        }

        val dataList = ArrayList<GuideInfo>()
        var guide = false
        lateinit var coversation: Conversation

        /**
         * Replaces the whole list; the markers go last, so they are always the final two cells.
         */
        fun set(sourceList: List<GuideInfo> = ArrayList(), hasMenu: Boolean) {
            dataList.clear()
            dataList.addAll(sourceList)
            if (hasMenu) {
                dataList.add(FUN_INSERT)
                dataList.add(FUN_DELETE)
            }
            notifyDataSetChanged()
        }

        //<editor-fold desc="Delete manage">

        var deleteFunAble = false
        /**
         * Leaves delete mode and redraws every cell so all delete icons hide.
         */
        fun notifyMenuRestore() {
            deleteFunAble = false
            notifyDataSetChanged()
        }

        //</editor-fold>


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.conversation_member_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Listeners are attached once in init and read p when clicked, and refresh reassigns p on
         * each bind, so a click always acts on the item currently bound.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            var vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            var vDelete = itemView.findViewById<View>(R.id.vDelete)

            var pos = -1
            lateinit var p: GuideInfo

            init {
                itemView.setOnClickListener {
                    // -1 opens GroupAddMemberActivity with the group id and the guide flag as a
                    // string. -2 toggles delete mode for this grid and redraws it. A real member's
                    // cell does nothing.
                    when (p.userId) {
                        -1L -> itemView.startActivity(
                            GroupAddMemberActivity::class.java,
                            mapOf("groupId" to coversation.targetId, "guide" to guide.toString())
                        )
                        -2L -> {
                            this@MemberAdapter.deleteFunAble = !this@MemberAdapter.deleteFunAble
                            this@MemberAdapter.notifyDataSetChanged()
                        }
                        else -> {
                        }
                    }
                }

                vDelete.setOnClickListener {
                    // The item is captured now so the success callback removes the member that was
                    // clicked, even if this holder is rebound meanwhile. Its index is looked up
                    // again at success time; if set() has since replaced the list, indexOf gives
                    // -1 and nothing is removed.
                    val target = p
                    if (this@MemberAdapter.guide) {
                        // The request body is a JSON list holding the single id as a string, e.g.
                        // ["42"]; the sneaker from ReqUi shows progress and completion.
                        requester(this)
                            .deleteGroupMemberGuide(coversation.targetId, toJson(listOf(p.userId.toString())))
                            .attach(itemView)
                            .requestSchedulers()
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    val index = this@MemberAdapter.dataList.indexOf(target)
                                    if (index >= 0) {
                                        this@MemberAdapter.dataList.remove(target)
                                        this@MemberAdapter.notifyItemRemoved(index)
                                    }
                                }
                            }.ui(ReqUi().sneaker(itemView.context as RxAppCompatActivity, "正在删除导游成员", "删除完成")))
                    } else {
                        // Same flow for tourists through the tourist delete request, with its own
                        // progress message.
                        requester(this)
                            .deleteGroupMemberTourist(coversation.targetId, toJson(listOf(p.userId.toString())))
                            .requestSchedulers()
                            .attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    val index = this@MemberAdapter.dataList.indexOf(target)
                                    if (index >= 0) {
                                        this@MemberAdapter.dataList.remove(target)
                                        this@MemberAdapter.notifyItemRemoved(index)
                                    }
                                }
                            }.ui(ReqUi().sneaker(itemView.context as RxAppCompatActivity, "正在删除游客成员", "删除完成")))
                    }
                }
            }

            fun refresh(guideInfo: GuideInfo, position: Int) {
                p = guideInfo
                pos = position
                // The delete icon shows only in delete mode, only for real members (id above 0,
                // which excludes both markers) and never for the current user. So the user cannot
                // delete themself.
                vDelete.visibility =
                    if (this@MemberAdapter.deleteFunAble && p.userId > 0 && p.userId != App.get().currentUser!!.userId) View.VISIBLE else View.GONE
                vDisplayName.text = p.displayName()
                // Marker cells load fixed add or remove images; members load their icon as a
                // circle, with a gray oval as placeholder.
                when (p.userId) {
                    -1L -> Glide.with(vAvatar.context).load(R.mipmap.conversation_member_add)
                        .apply(GlideOptions.Origin).into(vAvatar)
                    -2L -> Glide.with(vAvatar.context).load(R.mipmap.conversation_member_remove)
                        .apply(GlideOptions.Origin).into(vAvatar)
                    else -> p.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                }
            }
        }
    }

}
