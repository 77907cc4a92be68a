/*
 * A fragment with two tabs, group messages and other messages, each backed by a child fragment
 * created once with this fragment. After the activity is created, it pads for a translucent status
 * bar, wires a FragmentPagerAdapter to the tab strip and posts MESSAGE_FRAGMENT_CREATED. Later bus
 * events fan out to both children: logout clears their lists, unread-clear and sent or received
 * messages update both adapters, and a load error marks both as failed and shows a toast. Refresh
 * data is passed on only when all three parts are present, and MESSAGE_PAGE_ATTACHED is posted
 * once both children have reported creation.
 */
package com.android.travelorange.business.home

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.base
import com.android.travelorange.postEvent
import com.android.travelorange.toast
import com.android.travelorange.api.resp.MsgAllInfo
import com.android.travelorange.business.message.GroupMessageListFragment
import com.android.travelorange.business.message.PrivateMessageListFragment
import com.android.travelorange.view.SmartTabLayout1
import com.garbelor.guide.question.R

import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message

class MainMessageFragment : BaseFragment() {

    /**
     * getItem hands out these instances rather than creating new ones.
     */
    private var groupFragment = GroupMessageListFragment()
    private var privateFragment = PrivateMessageListFragment()

    /**
     * Set by MESSAGE_CHILD_FRAGMENT_CREATED and never reset here, so every child-created event
     * after both are set posts MESSAGE_PAGE_ATTACHED again.
     */
    private var hasGroupAttached: Boolean = false
    private var hasPrivateAttached: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_message_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With a translucent status bar on KITKAT or later, the vFit spacer takes the status bar
        // height so the content below it is not covered.
        if (this.activity()!!.base().isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val layoutParams = view!!.findViewById<View>(R.id.vFit).layoutParams
            layoutParams.height = Candy.statusBarHeight
        }

        // Tab titles; their count also sets the number of pages.
        val list = listOf("带团消息", "其他消息")

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        val adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getCount() = list.size

            override fun getItem(position: Int): Fragment = when (position) {
                0 -> groupFragment
                1 -> privateFragment
                else -> throw IllegalArgumentException("unhandled message item fragment")
            }

            override fun getPageTitle(position: Int) = list[position]
        }

        view!!.findViewById<ViewPager>(R.id.vPager).adapter = adapter

        view!!.findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(view!!.findViewById(R.id.vPager))

        postEvent(Bus.MESSAGE_FRAGMENT_CREATED)
    }

    /**
     * pos indexes the pager, with 0 for group messages and 1 for the other tab; the view must
     * already exist or view!! throws.
     */
    fun setDefault(pos: Int) {
        val vPager = view!!.findViewById<ViewPager>(R.id.vPager)
        vPager?.setCurrentItem(pos)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        val act = event.act

        when (act) {
            Bus.LOGOUT -> {
                // Each child clears only its own conversation type.
                groupFragment.getGroupMessageAdapter().clear(Conversation.ConversationType.GROUP)
                privateFragment.privateListAdapter.clear(Conversation.ConversationType.PRIVATE)
            }

            Bus.MESSAGE_CLEAR_UNREAD -> {
                // Both adapters receive the same conversation, and the event must carry a
                // Conversation or the cast throws.
                val c = event.obj as Conversation
                groupFragment.getGroupMessageAdapter().clearUnread(c)
                privateFragment.privateListAdapter.clearUnread(c)
            }

            Bus.MESSAGE_RECEIVED_MESSAGE, Bus.MESSAGE_SENT_MESSAGE -> {
                val msg = event.obj as Message
                groupFragment.getGroupMessageAdapter().notifyMessageChanged(msg)
                privateFragment.privateListAdapter.notifyMessageChanged(msg)
            }

            Bus.MESSAGE_CHILD_FRAGMENT_CREATED -> {
                // The page name says which child reported; any other name sets neither flag.
                val page = event.obj as String

                if ("groupMessage" == page) {
                    hasGroupAttached = true
                } else if ("privateMessage" == page) {
                    hasPrivateAttached = true
                }
                if (hasGroupAttached && hasPrivateAttached) {
                    postEvent(Bus.MESSAGE_PAGE_ATTACHED)
                }
            }

            Bus.MESSAGE_ERROR_LOAD -> {
                groupFragment.fail()
                privateFragment.fail()
                // The tag is appended when event.obj is true; obj must be a Boolean or the cast
                // throws.
                toast("消息加载失败，重新登录试试${if(event.obj as Boolean) "[IPC_DISCONNECT]" else ""}")
            }

            Bus.MESSAGE_REFRESH_DATA -> {
                // obj, obj2 and obj3 carry the summary info and the group and private conversation
                // lists, and any of them may be null.
                val msgAllInfo = event.obj as MsgAllInfo?
                val groupConversations = event.obj2 as List<Conversation>?
                val privateConversations = event.obj3 as List<Conversation>?
                refresh(msgAllInfo, groupConversations, privateConversations)
            }

            else -> return
        }
    }

    /**
     * Returns without doing anything if any argument is null, so a child never receives a partial
     * refresh.
     */
    fun refresh(msgAllInfo: MsgAllInfo?, groupConversations: List<Conversation>?, privateConversations: List<Conversation>?) {
        if (msgAllInfo == null || groupConversations == null || privateConversations == null) {
            return
        }
        groupFragment.refresh(msgAllInfo, groupConversations)
        privateFragment.refresh(msgAllInfo, privateConversations)
    }

}
