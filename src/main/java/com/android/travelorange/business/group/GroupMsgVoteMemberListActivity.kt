/*
 * Shows the members who chose one option of a group vote message. onCreate builds a divided,
 * fade-animated list backed by MemberAdapter and then starts the request. The request's success
 * handler hands the returned member list to the adapter, which copies it and redraws. The vote and
 * option ids arrive as string extras on the launching Intent.
 */
package com.android.travelorange.business.group

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgVoteMemberInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetColor
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SpaceItemDecoration
import com.garbelor.guide.question.R
import jp.wasabeef.recyclerview.animators.FadeInAnimator

/**
 * 群投票消息里查看投票成员列表的功能
 */
class GroupMsgVoteMemberListActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the request starts, so the success callback finds it
     * initialised.
     */
    private lateinit var memberAdapter: MemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_list_readonly_activity)
        layTitle?.title("投票成员")

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.itemAnimator = FadeInAnimator()
        // Draws 0.5 spacing between rows in the divide_line colour.
        vRecycler.addItemDecoration(
            SpaceItemDecoration(vRecycler.context)
                .setSpace(0.5f).setSpaceColor(vRecycler.compatGetColor(R.color.divide_line))
        )
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)
        memberAdapter = MemberAdapter()
        vRecycler.adapter = memberAdapter

        // Issued only after the adapter is attached, since the success handler writes into it.
        requestQueryMsgVoteMemberSelectList()
    }

    private fun requestQueryMsgVoteMemberSelectList() {
        // Both extras must be present and hold decimal numbers; toLong throws on anything else.
        // For example, "12" gives 12L.
        val optionId = intent.getStringExtra("optionId").toLong()
        val voteId = intent.getStringExtra("voteId").toLong()
        // Asks for the members of this vote id and option id, with the two leading arguments
        // passed as 0.
        val observable = requester()
            .queryMsgVoteMemberSelectList(0, 0, voteId, optionId)
            .requestSchedulers()
            .attach(this)
        val observer = object : SimpleObserver<List<MsgVoteMemberInfo>, MsgVoteMemberInfo>() {
            override fun onSuccess(o: List<MsgVoteMemberInfo>) {
                // The whole result replaces the current rows, and an empty result leaves the list
                // empty.
                memberAdapter.set(o)
            }
        }
        observable.subscribe(
            observer.ui(
                ReqUi().toast2().fadeIn(findViewById<View>(R.id.vRecycler))
            )
        )
    }

    class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = arrayListOf<MsgVoteMemberInfo>()

        /**
         * Clears the list, copies sourceList into it, and redraws every row, so the caller's list
         * is not held. With the default empty argument, this simply empties the list.
         */
        fun set(sourceList: List<MsgVoteMemberInfo> = arrayListOf()) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.group_member_content_readonly, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            val o = dataList[position]
            holder.refresh(o, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            var vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)

            lateinit var member: MsgVoteMemberInfo
            var pos = -1

            fun refresh(memberInfo: MsgVoteMemberInfo, position: Int) {
                member = memberInfo
                pos = position

                vDisplayName.text = member.nickName
                // The icon is loaded into vAvatar with the Circle option, and the gray oval
                // drawable is passed alongside it.
                member.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)

            }
        }

    }

}
