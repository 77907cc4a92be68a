/*
 * Shows a pull-to-refresh list of fixed message categories followed by private conversations, and
 * talks to the rest of the app through Bus events. onActivityCreated attaches the adapter and pull
 * handler, then posts MESSAGE_CHILD_FRAGMENT_CREATED; a pull posts MESSAGE_REFRESH_BEGIN.
 * refresh() pushes message info and conversations into the adapter and ends the pull animation,
 * while fail() only ends the animation. Tapping a row posts MESSAGE_ON_READ with a category key,
 * then opens that category's list screen or a chat.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.business.message.chat.ConversationActivity
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import io.rong.imlib.model.Conversation
import kotlinx.android.synthetic.main.refresh_list_layout.view.*

class PrivateMessageListFragment : BaseFragment() {

    // The adapter and its click listener are built with the fragment, before any view exists, so
    // the same adapter is reused by every view this fragment creates.
    val privateListAdapter = ConversationListAdapter1().apply {
        setItemClickListener(object : ConversationListAdapter1.OnItemClickListener {
            override fun onItemClick(view: View, conversation: Conversation, position: Int) {
                // Rows 0..5 are the fixed message categories, later rows are private conversations
                when (position) {
                    0 -> postEvent(Bus.MESSAGE_ON_READ, "sys")
                    1 -> postEvent(Bus.MESSAGE_ON_READ, "order")
                    2 -> postEvent(Bus.MESSAGE_ON_READ, "demand")
                    3 -> postEvent(Bus.MESSAGE_ON_READ, "concern")
                    4 -> postEvent(Bus.MESSAGE_ON_READ, "community")
                    5 -> postEvent(Bus.MESSAGE_ON_READ, "balanceChange")
                    else -> postEvent(Bus.MESSAGE_ON_READ, "")
                }

                // Both when blocks branch on row position, not on the conversation. For example,
                // position 7 posts an empty key and then opens ConversationActivity with that
                // row's targetId, type name and title as extras.
                when (position) {
                    0 -> this@PrivateMessageListFragment.startActivity(MsgSysListActivity::class.java)
                    1 -> this@PrivateMessageListFragment.startActivity(MsgOrderListActivity::class.java)
                    2 -> this@PrivateMessageListFragment.startActivity(MsgDemandListActivity::class.java)
                    3 -> this@PrivateMessageListFragment.startActivity(MsgConcernListActivity::class.java)
                    4 -> this@PrivateMessageListFragment.startActivity(MsgCommunityListActivity::class.java)
                    5 -> this@PrivateMessageListFragment.startActivity(MsgBalanceChangeListActivity::class.java)
                    else -> this@PrivateMessageListFragment.startActivity(ConversationActivity::class.java, mapOf(
                            "targetId" to conversation.targetId,
                            "conversationType" to conversation.conversationType.name,
                            "conversationTitle" to conversation.conversationTitle
                    ))
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // Uses the container's context, so this throws if no container is given; false leaves
        // attaching the view to the fragment manager.
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so view is set; the ?. skips setup if the layout lacks the
        // widget.
        view!!.vRecycler?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = privateListAdapter
        }
        view!!.layRefresh?.apply {
            PtrHeaderHelper.initDefault(context, this)

            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    postEvent(Bus.MESSAGE_REFRESH_BEGIN)
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Tests the RecyclerView itself, so a pull starts only when the list is
                    // scrolled to its top.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@PrivateMessageListFragment.view!!.vRecycler, header)
                }
            })
        }
        postEvent(Bus.MESSAGE_CHILD_FRAGMENT_CREATED, "privateMessage")
    }

    // Needs a live view, since view!! throws before creation or after destruction. Hides the empty
    // layout, then gives the adapter the message info before the PRIVATE conversation list.
    fun refresh(allMsgInfo: MsgAllInfo, conversations: List<Conversation>) {
        view!!.layEmpty?.apply {
            visibility = View.GONE
        }
        privateListAdapter.apply {
            notifyMsgInfoChanged(allMsgInfo)
            set(Conversation.ConversationType.PRIVATE, conversations)
        }
        view!!.layRefresh?.apply {
            // Ends the animation only when a pull is in progress, so a refresh that arrives
            // without a pull leaves the header alone.
            if (isRefreshing) {
                refreshComplete()
            }
        }
    }

    // Leaves the list and the empty layout unchanged.
    fun fail() {
        view!!.layRefresh?.apply {
            if (isRefreshing) {
                refreshComplete()
            }
        }
    }
}
