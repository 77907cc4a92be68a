/*
 * Runs the screen where a raffle is created for a group: the user enters a name, adds up to ten
 * prize tiers through a dialog, previews the raffle members and submits. PrizeEntityList is the
 * shared state. Every add or delete calls resetPrize, which renumbers each prize's zero-based tier
 * and rebuilds the flow-layout adapter. On submit, one-based copies of the prizes are sent with
 * createRaffle. On success, a summary is built from those copies, sent as a group IM message, and
 * the screen finishes. The member list is loaded once in onCreate and fills both the three-row
 * preview and the full-list screen.
 */
package com.android.travelorange.business.group.raffle

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.RaffleMemberInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.group.AddPropertyInfo2Dialog
import com.android.travelorange.business.group.PrizeEntity
import com.android.travelorange.business.message.GroupMemberListReadonlyActivity
import com.android.travelorange.business.message.chat.MsgRaffleMessage
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.ColorEvaluator
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

import kotlinx.android.synthetic.main.raffle_create_activity.*

class RaffleCreateActivity : BaseActivity() {

    // Read from the "groupId" extra; the !! makes onCreate throw if the extra is absent.
    private lateinit var groupId: String
    // Equals the size of raffleLevel, so any prize count below this limit is a valid index into
    // that array.
    val MAX_RAFFLE_COUNT = 10

    // Indexed by a prize's zero-based tier: index 0 labels the first prize, index 9 the tenth.
    val raffleLevel = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
    private val colorEvaluator = ColorEvaluator()
    private lateinit var raffleMember1Adapter: RaffleMember1Adapter

    // Prizes in display order; resetPrize keeps each prizeLv equal to its index in this list.
    val PrizeEntityList = arrayListOf<PrizeEntity>()

    // Every member returned by the last member-list query, not only the three shown in the
    // preview.
    private val allMemberList = mutableListOf<RaffleMemberInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.raffle_create_activity)

        groupId = intent.getStringExtra("groupId")!!

        layTitle?.vMenu?.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf(
                    "title" to "抽奖规则",
                    "url" to Linker.ruleRaffle,
                    "share" to false.toString()
            ))
        }

        // Stays hidden until the member query reports more than three members.
        lAll.visibility = View.GONE
        // Only the icon and nickName of each member are copied into GuideInfo objects, which are
        // passed to the read-only list screen as JSON.
        lAll.setOnClickListener {
            val guideInfoList = arrayListOf<GuideInfo>()
            allMemberList.forEach {
                val guideInfo = GuideInfo()
                guideInfo.icon = it.icon
                guideInfo.nickName = it.nickName
                guideInfoList.add(guideInfo)
            }
            startActivity(GroupMemberListReadonlyActivity::class.java, mapOf(
                    "guideInfoList" to toJson(guideInfoList)
            ))
        }

        layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = 0f
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.setBackgroundResource(R.drawable.fit_title_status_shadow)
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = 0f
        // Header height minus title height is the scroll distance over which the title bar fades
        // in.
        val headerHeight = convertDpToPx(150f)
        val titleHeight = resources.getDimensionPixelSize(R.dimen.title_height)
        // p is the scroll offset divided by that distance, kept between 0 and 1. For example, with
        // a 450px header and a 150px title, an offset of 150 gives 0.5, and any offset of 300 or
        // more leaves p at 1.
        layScroll.setOnScrollListener {
            var p = 1f
            hideSoftKeyboard()
            if (it < headerHeight - titleHeight) {
                p = it * 1f / (headerHeight - titleHeight)
            }
            if (p < 0) {
                p = 0f
            }
            // Blends from fully transparent white to opaque white as p goes from 0 to 1.
            layTitle!!.setBackgroundColor(colorEvaluator.evaluate(p, 0x00FFFFFF, 0xFFFFFFFF.toInt()))
            layTitle!!.findViewById<View>(R.id.vUnderline).alpha = p
            layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = p
        }

        vAppend.setOnClickListener {
            // This check must come before the raffleLevel lookup below; an eleventh prize would
            // index past the end of the array.
            val currentSettingCount = PrizeEntityList.size
            if (currentSettingCount >= MAX_RAFFLE_COUNT) {
                toast("最多添加十个奖项")
                return@setOnClickListener
            }

            vInputName?.apply {
                clearFocus()
            }
            hideSoftKeyboard()

            // Because resetPrize keeps the tiers contiguous, the new prize's tier equals the
            // current count. For example, with two prizes set, the dialog offers the third tier.
            val titleNumber = raffleLevel[currentSettingCount]
            AddPropertyInfo2Dialog.Builder(this)
                    .setTip("添加${titleNumber}等奖", "请输入奖品名称", "请输入奖品个数")
                    .setCallback(object : AddPropertyInfo2Dialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfo2Dialog, value1: String, value2: String) {
                            // an empty or non-numeric count is treated like zero
                            if ((value2.toIntOrNull() ?: 0) <= 0) {
                                toast("请输入奖品个数")
                                return
                            }
                            dialog.dismiss()
                            this@RaffleCreateActivity.hideSoftKeyboard()

                            // The prizeLv of the new prize is assigned by resetPrize, not here.
                            val prizeEntity = PrizeEntity(value1, value2)
                            PrizeEntityList.add(prizeEntity)
                            resetPrize()
                        }

                    }).create()
                    .show()
        }

        vSimpleList.apply {
            layoutManager = LinearLayoutManager(context)
            raffleMember1Adapter = RaffleMember1Adapter()
            adapter = raffleMember1Adapter
        }

        vSubmit.setOnClickListener {
            // Both the activity name and at least one prize are required before any request is
            // made.
            if (vInputName.text.isEmpty()) {
                Candy.sneakerError(this, "请输入抽奖活动名称")
                return@setOnClickListener
            }
            if (PrizeEntityList.isEmpty()) {
                Candy.sneakerError(this, "请设置活动奖项")
                return@setOnClickListener
            }
            // Copies are sent so the server gets one-based tiers while PrizeEntityList keeps the
            // zero-based tiers used for display. For example, tiers 0, 1 and 2 are submitted as 1,
            // 2 and 3.
            val submitList = arrayListOf<PrizeEntity>()
            PrizeEntityList.forEach {
                val copy = PrizeEntity(it.prizeName, it.prizeNumber)
                copy.prizeLv = it.prizeLv + 1
                submitList.add(copy)
            }
            requester(this)
                    .createRaffle(groupId, toJson(submitList), vInputName.text.toString())
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            val raffleContent = StringBuilder()
                            submitList.forEach {
                                // Subtracts 1 to turn the submitted one-based tier back into a
                                // raffleLevel index.
                                raffleContent.append(raffleLevel[it.prizeLv - 1]).append("等奖 ")
                                        .append(it.prizeName).append(it.prizeNumber).append("个").append("；")
                            }
                            tryToSendChatMessage("抽奖活动 "+vInputName.text, raffleContent.toString())
                            // The screen is closed through asyncTask after the IM send has been
                            // started.
                            this@RaffleCreateActivity.asyncTask(Runnable { finish() })
                        }
                    }.ui(ReqUi().sneaker(this, "正在创建抽奖活动", "创建完成")))
        }

        requestRaffleMemberList()
    }

    // Shows the total from o.count in the header and puts at most the first three members of
    // luckDrawList into the preview.
    private fun requestRaffleMemberList() {
        requester(this)
                .queryRaffleMemberList(0, 0, groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<RaffleMemberInfo, RaffleMemberInfo>() {
                    override fun onSuccess(o: RaffleMemberInfo) {
                        vTotalCount!!.text = "抽奖人名单(${o.count})"
                        allMemberList.clear()
                        allMemberList.addAll(o.luckDrawList)
                        var fixedSize = allMemberList.size
                        if (fixedSize > 3) {
                            fixedSize = 3
                        }
                        // With zero members, the range 0 to -1 is empty, so the preview is
                        // cleared. With five members, indices 0 to 2 are shown.
                        val fixedList = IntRange(0, fixedSize - 1).map { allMemberList[it] }
                        raffleMember1Adapter.set(fixedList)
                        lAll.visibility = if (allMemberList.size > 3) View.VISIBLE else View.GONE
                    }
                }.ui(ReqUi().toast2()))
    }

    // Renumbers every prize to its position, then replaces the flow-layout adapter so all labels
    // and separators are rebuilt. It must run after every change to PrizeEntityList.
    fun resetPrize() {
        layFlow.visibility = if (PrizeEntityList.isEmpty()) View.GONE else View.VISIBLE
        for (i in PrizeEntityList.indices) {
            PrizeEntityList[i].prizeLv = i
        }
        layFlow.adapter = object : TagAdapter<PrizeEntity>(PrizeEntityList) {
            override fun getView(parent: FlowLayout, position: Int, o: PrizeEntity): View {
                val lContent = LayoutInflater.from(parent.context).inflate(R.layout.raffle_item_settings_layout, parent, false)
                val vName = lContent.findViewById<TextView>(R.id.v_name)
                vName.text = raffleLevel[o.prizeLv] + "等奖 ${o.prizeName}"
                val vCount = lContent.findViewById<TextView>(R.id.v_count)
                vCount.text = "奖品数量 ${o.prizeNumber}"
                val vDel = lContent.findViewById<View>(R.id.v_del)
                // Deleting a prize and calling resetPrize shifts the later tiers up. For example,
                // removing the second of three prizes makes the former third prize the second.
                vDel.setOnClickListener {
                    PrizeEntityList.remove(o)
                    resetPrize()
                }

                val vLine = lContent.findViewById<View>(R.id.v_line)
                // A separator is drawn under every prize except the last one.
                if (PrizeEntityList.size > 0 && position != PrizeEntityList.size - 1) {
                    vLine.visibility = View.VISIBLE
                } else {
                    vLine.visibility = View.INVISIBLE
                }

                return lContent
            }
        }
    }

    /**
     * 发送IM消息
     */
    fun tryToSendChatMessage(title: String, content: String) {
        // Targets the group conversation whose id is groupId and carries the raffle title and
        // summary as a custom message.
        val c = Conversation()
        c.conversationType = Conversation.ConversationType.GROUP
        c.targetId = groupId
        val customizeMsg = MsgRaffleMessage(title, content)
        RongIMClient.getInstance().sendMessage(c.conversationType, c.targetId, customizeMsg, null, null, object : IRongCallback.ISendMessageCallback {
            // All three callbacks post the same event, so listeners get the message whether it is
            // attached, sent or failed.
            override fun onAttached(message: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }

            override fun onSuccess(message: Message) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }

            override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
                postEvent(Bus.MESSAGE_SENT_MESSAGE, message)
            }
        })
    }

    // Shows the member preview from its own copy of the list, so later changes to the list passed
    // to set do not affect it.
    class RaffleMember1Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = arrayListOf<RaffleMemberInfo>()

        /**
         * Replaces the whole contents and redraws every row.
         */
        fun set(sourceList: List<RaffleMemberInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.raffle_member_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder1 = holder as ViewHolder
            val o = dataList[position]
            holder1.refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * An inner class, so it can read the adapter's dataList to decide whether its row is the
         * last one.
         */
        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var member: RaffleMemberInfo
            var pos: Int = 0
            var vDisplayName: TextView
            var vAvatar: ImageView
            var vLine: View

            init {
                vDisplayName = itemView.findViewById(R.id.v_display_name)
                vAvatar = itemView.findViewById(R.id.v_avatar)
                vLine = itemView.findViewById(R.id.v_line)
            }

            /**
             * Binds the avatar as a circle, using a gray oval as the placeholder, sets the display
             * name, and hides the separator on the last row.
             */
            fun refresh(source: RaffleMemberInfo, position: Int) {
                member = source
                pos = position

                member.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = member.nickName

                //排除最后一条，都显示分割线
                if (dataList.size != 0 && pos != dataList.size - 1) {
                    vLine.visibility = View.VISIBLE
                } else {
                    vLine.visibility = View.INVISIBLE
                }
            }
        }
    }
}
