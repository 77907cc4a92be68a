/*
 * Shows the detail screen of one group vote message. onCreate reads the vote id from the intent,
 * sets up the picture grid and the member list, then requests the vote. On success that request
 * fills the header, state, type, options, end time and pictures, and only then starts the member
 * request, which needs vi.id, so the two requests must run in this order. Members with isVote 1 go
 * to the read-members layout, and members with isVote 0 go to MemberAdapter.
 */
package com.android.travelorange.business.group

import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgVoteMemberInfo
import com.android.travelorange.api.resp.VoteInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.ExpandedRecyclerView
import com.android.travelorange.view.PicturesLayout
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.asImageInto
import com.android.travelorange.calendar
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import java.util.Calendar

class GroupMsgVoteDetailActivity : BaseActivity() {
    private var viId: Long = 0
    /**
     * Stays unset until the vote request succeeds, so nothing may read it before onSuccess runs.
     */
    private lateinit var vi: VoteInfo
    private lateinit var memberAdapter: MemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_vote_detail_activity)

        intent.apply {
            // The id arrives as a string extra and is parsed with toLong, which throws
            // NumberFormatException on non-numeric text.
            viId = getStringExtra("msgVoteInfoId").toLong()
        }

        findViewById<PicturesLayout>(R.id.layPictures).apply {
            setCallback(object : PicturesLayout.Callback {
                override fun onThumbPictureClick(i: ImageView, imageGroupList: SparseArray<ImageView>, urlList: List<Uri>) {
                    // A thumbnail click passes the tapped view, all thumbnail views and every
                    // picture URI to iwHelper().show.
                    iwHelper().show(i, imageGroupList, urlList)
                }
            })
        }
        findViewById<ExpandedRecyclerView>(R.id.layMembers).apply {
            // Rows are separated by a 0.5 space drawn in the light divider colour.
            addItemDecoration(SpaceItemDecoration(context).setSpace(0.5f)
                    .setSpaceColor(compatGetColor(R.color.divide_line_light)))
            layoutManager = LinearLayoutManager(context)
            memberAdapter = MemberAdapter()
            adapter = memberAdapter
        }
        requestQueryMsgVoteInfo()
    }

    private fun requestQueryMsgVoteInfo() {
        requester().queryMsgVoteInfo(viId).requestSchedulers().attach(this).subscribe(object : SimpleObserver<VoteInfo, VoteInfo>() {
            override fun onSuccess(o: VoteInfo) {
                // The response wraps the payload, so the screen reads its nested voteInfo.
                vi = o.voteInfo
                vi.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                findViewById<TextView>(R.id.vDisplayName).text = vi.displayName()
                findViewById<TextView>(R.id.vTime).text = vi.publishTime.secondsDayTimeInfo()
                findViewById<TextView>(R.id.vValue).text = vi.theme

                // A vote whose end time has passed shows as ended. A vote that has not ended also
                // shows as ended when isVote is 1. For example, an end time tomorrow with isVote 0
                // shows as in progress.
                run {
                    val cCurr = Calendar.getInstance()
                    val cEnd = vi.endTime.calendar()
                    if (cEnd.before(cCurr)) {
                        findViewById<TextView>(R.id.vState).text = "已结束"
                    } else {
                        if (vi.isVote == 1) {
                            findViewById<TextView>(R.id.vState).text = "已结束"
                        } else {
                            findViewById<TextView>(R.id.vState).text = "进行中"
                        }
                    }
                }
                // A voteType of 0 shows the single-choice label, and any other value shows the
                // multiple-choice label.
                findViewById<TextView>(R.id.vVoteType).text = if (vi.voteType == 0) "单选" else "多选"

                // When option is null, the result layout is not set.
                vi.option?.let {
                    findViewById<GroupMsgVoteResultLayout>(R.id.vGroupMsgVoteResult).set(it)
                }
                findViewById<TextView>(R.id.vEndTime).text = "截止时间：${vi.endTime.secondsDayTimeInfo()}"

                // pics holds a JSON array of URL strings. A null or empty value gives an empty
                // list and skips the parse.
                val pictureList: List<String> = if (vi.pics.isNullOrEmpty()) {
                    mutableListOf()
                } else {
                    fromJson<List<String>>(vi.pics!!, object : TypeToken<List<String>>() {}.type)
                }
                val uiList = mutableListOf<Uri>()
                pictureList.forEach {
                    Uri.parse(it).let { ui ->
                        uiList.add(ui)
                    }
                }
                // The same URI list is passed as both arguments. The grid is hidden when there are
                // no pictures.
                findViewById<PicturesLayout>(R.id.layPictures).set(uiList, uiList)
                findViewById<PicturesLayout>(R.id.layPictures).visibility =
                        if (pictureList.isNotEmpty()) View.VISIBLE else View.GONE

                // This request is started here, not in onCreate, because it reads vi.id, which is
                // only set in this callback.
                requestQueryMsgContentMemberList()
            }
        }.ui(ReqUi().toast2()))
    }

    private fun requestQueryMsgContentMemberList() {
        requester().queryMsgVoteMemberList(0, 0, vi.id, "")
                .attach(this).requestSchedulers().subscribe(object : SimpleObserver<List<MsgVoteMemberInfo>, Any>() {
            override fun onSuccess(o: List<MsgVoteMemberInfo>) {
                // Members are split by isVote: 1 goes to the read-members layout and 0 goes to
                // this screen's list. Any other value appears in neither.
                findViewById<GroupMsg1DetailReadedMemberLayout>(R.id.layReadedMembers).setVote(o.filter {
                    it.isVote == 1
                })
                memberAdapter.setVote(o.filter {
                    it.isVote == 0
                })
            }
        }.ui(ReqUi().toast2().fadeIn(findViewById<LinearLayout>(R.id.layContent))))
    }

    class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val dataList = mutableListOf<MsgVoteMemberInfo>()
        /**
         * Replaces the whole list and redraws every row, so each call discards the previous
         * members.
         */
        fun setVote(sourceList: List<MsgVoteMemberInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_msg_1_detail_member_list_content, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var pos: Int = 0
            lateinit var mvi: MsgVoteMemberInfo
            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)

            /**
             * Keeps the position and item, loads the avatar as a circle with a grey oval
             * placeholder, and shows the nickname.
             */
            internal fun refresh(msgVoteMemberInfo: MsgVoteMemberInfo, position: Int) {
                pos = position
                mvi = msgVoteMemberInfo
                mvi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = mvi.nickName
            }
        }
    }
}
