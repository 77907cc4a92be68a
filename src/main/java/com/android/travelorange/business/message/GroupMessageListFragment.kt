/*
 * Shows group conversations in a pull-to-refresh list backed by ConversationListAdapter1. A tap
 * first posts MESSAGE_ON_READ with a tag chosen by position, then opens a screen. Position 0 opens
 * group updates, position 1 opens the evaluation list and any other position opens a chat. A pull
 * posts MESSAGE_REFRESH_BEGIN, and once set up the fragment posts MESSAGE_CHILD_FRAGMENT_CREATED.
 * New data arrives through refresh, which fills the adapter and ends the refresh animation, while
 * fail only ends the animation.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.travelorange.App
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.business.message.chat.ConversationActivity
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.rong.imlib.model.Conversation

class GroupMessageListFragment: BaseFragment() {

    private val groupMessageAdapter = ConversationListAdapter1().apply {
        setItemClickListener(object : ConversationListAdapter1.OnItemClickListener{
            override fun onItemClick(view: View, conversation: Conversation, position: Int) {

                // The first two positions are fixed entries. Their read tags are "groupUpdate" and
                // "evaluateList", and every conversation row posts an empty tag.
                when (position) {
                    0 -> postEvent(Bus.MESSAGE_ON_READ, "groupUpdate")
                    1 -> postEvent(Bus.MESSAGE_ON_READ, "evaluateList")
                    else -> postEvent(Bus.MESSAGE_ON_READ, "")
                }

                when (position) {
                    0 -> startActivity(MsgGroupUpdateListActivity::class.java)
                    // If there is no current user, nothing opens, though the read event above has
                    // already been posted.
                    1 -> App.get().currentUser?.apply {
                        startActivity(MsgEvaluateListActivity::class.java, mapOf("guideId" to this.userId.toString()))
                    }
                    else -> {
                        // The chat screen gets the conversation type as its enum name string.
                        startActivity(ConversationActivity::class.java, mapOf(
                                "targetId" to conversation.targetId,
                                "conversationType" to conversation.conversationType.name,
                                "conversationTitle" to conversation.conversationTitle
                        ))
                    }
                }
            }
        })
    }

    fun getGroupMessageAdapter() = groupMessageAdapter

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // The container is force-unwrapped, so this throws if the fragment has no parent
        // container. The layout is inflated with attachToRoot false.
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view!!.findViewById<RecyclerView>(R.id.vRecycler).also { recycler ->
            recycler.layoutManager = LinearLayoutManager(recycler.context)
            recycler.adapter = groupMessageAdapter
        }

        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh).also {layout ->
            PtrHeaderHelper.initDefault(layout.context, layout)
            layout.setPtrHandler(object : PtrHandler{
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    postEvent(Bus.MESSAGE_REFRESH_BEGIN)
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // The recycler is looked up again here, and pulling is allowed only when it is
                    // scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, view!!.findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            })
        }

        // The event is posted after the list and refresh handler exist, so a receiver can call
        // refresh straight away.
        postEvent(Bus.MESSAGE_CHILD_FRAGMENT_CREATED, "groupMessage")
    }

    /**
     * view!! throws if this is called before onCreateView or after the view is destroyed. Any
     * conversations passed are shown with the GROUP type, after the summary info is applied.
     */
    fun refresh(allMsgInfo: MsgAllInfo, conversations: List<Conversation>) {

        view!!.findViewById<LinearLayout>(R.id.layEmpty)?.apply {
            visibility = View.GONE
        }

        groupMessageAdapter.notifyMsgInfoChanged(allMsgInfo)
        groupMessageAdapter.set(Conversation.ConversationType.GROUP, conversations)

        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh)?.also { layout ->
            if (layout.isRefreshing) {
                layout.refreshComplete()
            }
        }
    }

    /**
     * Only stops a running pull animation and leaves the existing list as it is.
     */
    fun fail() {
        view!!.findViewById<PtrFrameLayout>(R.id.layRefresh)?.also { layout ->
            if (layout.isRefreshing) {
                layout.refreshComplete()
            }
        }
    }
}
