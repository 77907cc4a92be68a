/*
 * Shows one group message of the safety or remind type along with the members it was sent to. The
 * message id and type come from the launching intent, and the type picks the title. The code then
 * loads the message content and, only after that succeeds, the member list, because the member
 * query needs the id of the loaded content held in the lateinit mci. Members marked read go to a
 * dedicated layout and the rest to a RecyclerView backed by MemberAdapter.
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
import com.android.travelorange.api.resp.MsgContentInfo
import com.android.travelorange.api.resp.MsgContentMemberInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.message.chat.MsgTextImageMessage
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.ExpandedRecyclerView
import com.android.travelorange.view.PicturesLayout
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupMsg1DetailActivity : BaseActivity() {

    private var contentType: Int = 0
    private lateinit var mci: MsgContentInfo
    private var mciId: Long = 0

    private lateinit var memberAdapter: MemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_1_detail_activity)

        // Both extras arrive as strings; a non-numeric value makes toLong or toInt throw
        // NumberFormatException, so the activity fails before any view is set up.
        mciId = intent.getStringExtra("msgContentInfoId").toLong()
        contentType = intent.getStringExtra("contentType").toInt()

        // Only these two types are accepted; each picks its own title text, and any other value
        // throws below.
        if (contentType == MsgTextImageMessage.TYPE_SAFETY || contentType == MsgTextImageMessage.TYPE_REMIND) {
            if (contentType == MsgTextImageMessage.TYPE_REMIND) {
                getLayTitle()!!.title("通知详情")
            } else if (contentType == MsgTextImageMessage.TYPE_SAFETY) {
                getLayTitle()!!.title("提醒详情")
            }
        } else {
            throw IllegalArgumentException("GroupMsg1DetailActivity onCreate unhandledType $contentType")
        }

        // A thumbnail tap hands the tapped view, the sibling views and all picture URIs to
        // iwHelper() so it can show the full-size image.
        findViewById<PicturesLayout>(R.id.layPictures).setCallback(object : PicturesLayout.Callback {
            override fun onThumbPictureClick(pictureToShow: ImageView?, imageGroupList: SparseArray<ImageView>?, urlList: MutableList<Uri>?) {
                iwHelper().show(pictureToShow, imageGroupList, urlList)
            }
        })

        val layMembers = findViewById<ExpandedRecyclerView>(R.id.layMembers)
        layMembers.itemAnimator = FadeInAnimator()
        // The colour literal 0xfff5f5f5 is a Long in Kotlin because it exceeds Int.MAX_VALUE;
        // toInt keeps the same 32 bits, giving an opaque ARGB colour.
        layMembers.addItemDecoration(SpaceItemDecoration(layMembers.context).setSpace(0.5f).setSpaceColor(0xfff5f5f5.toInt()))
        layMembers.layoutManager = LinearLayoutManager(layMembers.context)
        memberAdapter = MemberAdapter()
        // The animation adapter wraps memberAdapter, which is kept in a field so later data can be
        // pushed through its set method.
        layMembers.adapter = AlphaInAnimationAdapter(memberAdapter)

        requestQueryMsgContentInfo()
    }

    private fun requestQueryMsgContentInfo() {
        requester(this).queryMsgContentInfo(mciId).requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<MsgContentInfo, MsgContentInfo>() {

                    override fun onSuccess(t: MsgContentInfo) {
                        // Assigning mci here must happen before requestQueryMsgContentMemberList
                        // runs, since that method reads mci.id.
                        mci = t.noticeInfo
                        mci.icon.asImageInto(findViewById(R.id.vAvatar), GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                        findViewById<TextView>(R.id.vDisplayName).text = mci.displayName()
                        findViewById<TextView>(R.id.vTime).text = mci.publishTime.secondsDayTimeInfo()
                        findViewById<TextView>(R.id.vValue).text = mci.noticeContent
                        findViewById<TextView>(R.id.vState).text = if (mci.isUnread == 1) "已全部阅读" else "阅读中"

                        // noticePics holds a JSON array of URL strings, so a value like ["a","b"]
                        // becomes two entries. A null or empty value gives an empty list, which
                        // later hides the pictures layout.
                        val pictureList = if (mci.noticePics.isNullOrEmpty()) ArrayList<String>() else fromJson<List<String>>(mci.noticePics!!, object : TypeToken<List<String>>() {}.type)
                        val uiList = ArrayList<Uri>()
                        for (picture in pictureList) uiList.add(Uri.parse(picture));

                        // The same URI list is passed twice, so thumbnails and full images share
                        // one set of addresses.
                        findViewById<PicturesLayout>(R.id.layPictures).set(uiList, uiList)
                        findViewById<PicturesLayout>(R.id.layPictures).visibility = if (pictureList.isEmpty()) View.GONE else View.VISIBLE

                        requestQueryMsgContentMemberList()
                    }
                }.ui(ReqUi().toast2()))
    }

    private fun requestQueryMsgContentMemberList() {
        // The content layout fades in only through this second request's ui settings, so it
        // appears once the member list has arrived.
        requester(this).queryMsgContentMemberList(mci.id).attach(this).requestSchedulers()
                .subscribe(object : SimpleObserver<MutableList<MsgContentMemberInfo>, MutableList<MsgContentMemberInfo>>() {
                    override fun onSuccess(t: MutableList<MsgContentMemberInfo>) {
                        // Members are split by isRead(): 1 goes to the read layout and 0 to the
                        // list below. A member with any other value appears in neither.
                        findViewById<GroupMsg1DetailReadedMemberLayout>(R.id.layReadedMembers).set(t.filter { it.isRead() == 1 })

                        memberAdapter.set(t.filter { it.isRead() == 0 })
                    }
                }.ui(ReqUi().toast2().fadeIn(findViewById<LinearLayout>(R.id.layContent))))
    }

    class MemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val dataList: MutableList<MsgContentMemberInfo> = ArrayList()

        /**
         * Replaces the whole list with the given members and redraws every row; passing an empty
         * list clears the view.
         */
        fun set(sourceList: List<MsgContentMemberInfo>) {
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
            val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            lateinit var mci: MsgContentMemberInfo
            var pos: Int = 0

            /**
             * Binding stores the member and position on the holder, then loads the circular avatar
             * with a grey oval placeholder and shows the nickname.
             */
            internal fun refresh(msgContentMemberInfo: MsgContentMemberInfo, position: Int) {
                pos = position
                mci = msgContentMemberInfo
                mci.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = mci.nickName
            }
        }
    }
}
