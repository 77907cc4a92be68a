/*
 * Shows one community comment with a paged list of its replies, and lets the signed-in user reply,
 * like and re-sort. The comment arrives as JSON in the launching intent and is shown by
 * CommentsAdapter. Replies are fetched page by page into SubCommentsAdapter, with currentIndex,
 * fetchOver and currentSortType as the shared paging state. Pull-to-refresh, a sort switch and
 * scrolling to the bottom all lead to requestQuerySubCommentsList. Any successful post goes
 * through requestCreateSubComments, which adds the new reply locally at the top, raises replyNum,
 * updates the title and posts COMMENTS_INFO_CHANGED on the bus.
 */
package com.android.travelorange.business.community

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.isLogined
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.recyclerview.adapter.EmptyAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.community_reply_list_activity.*

class CommunityReplyListActivity : BaseActivity() {

    // Filled from the "commentsInfo" intent extra in onCreate. Being lateinit, any read before
    // that assignment throws; the adapters and the request methods all read it.
    private lateinit var commentsInfo: CommentsInfo
    // Offset passed as the first argument of querySubCommentsList. 0 means the response replaces
    // the reply list; any other value appends to it.
    private var currentIndex = 0
    private val singleCommentsAdapter = CommentsAdapter()
    private val subCommentsTypeAdapter = SubCommentsTypeAdapter()
    private val subCommentsAdapter = SubCommentsAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private val emptyAdapter = EmptyAdapter()
    // Once true, scroll-to-bottom no longer requests pages. Only pull-to-refresh and a sort switch
    // set it back to false.
    private var fetchOver: Boolean = false

    // 1 sorts by time and 2 by heat. It is public state because the sort header's view holder
    // writes it and requestQuerySubCommentsList reads it for every query.
    var currentSortType: Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_reply_list_activity)

        // Must run before the title, the adapters or any request touch commentsInfo.
        commentsInfo = fromJson(intent.getStringExtra("commentsInfo"), CommentsInfo::class.java)

        layTitle?.title("全部回复(${commentsInfo.replyNum})")

        // The list order sets the vertical order: the comment, the sort header, the empty
        // placeholder, the replies, then the load-more footer.
        vRecycler.initialAdapter(listOf(singleCommentsAdapter, subCommentsTypeAdapter, emptyAdapter, subCommentsAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts at the count of rows already shown. For example, with 20
                // rows loaded the request asks from offset 20.
                currentIndex = subCommentsAdapter.itemCount
                requestQuerySubCommentsList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // Resetting both the offset and fetchOver makes the reply replace the list and turns
            // paging back on.
            currentIndex = 0
            fetchOver = false
            requestQuerySubCommentsList()
        }, vRecycler)

        // This dialog gets no setTargetId call, unlike the one on reply rows.
        // requestCreateSubComments treats a null targetId as a reply to the comment itself.
        vToComments.setOnClickListener {
            if (isLogined()) {
                CommentsInputDialog.Builder(this)
                        .setListener(object : OnInputSubmitClickListener {
                            override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, targetDisplayName: String?) {
                                dialog.dismiss()
                                requestCreateSubComments(targetId, targetDisplayName, content, image)
                            }
                        })
                        .create()
                        .show()
            }
        }

        // The type argument is not read. The header's holder has already stored the choice in
        // currentSortType, and the query reads it from there.
        subCommentsTypeAdapter.setListener(object : OnTypeSwitchListener {
            override fun onTypeSwitch(type: Int) {
                currentIndex = 0
                fetchOver = false
                requestQuerySubCommentsList()
            }
        })

        // The comment row is filled from the intent data straight away; only the replies wait for
        // the network.
        singleCommentsAdapter.set(commentsInfo)
        requestQuerySubCommentsList()
    }

    // A null targetId posts reply type 1 against commentsInfo.id; anything else posts type 2
    // against targetId. On success the reply is built locally from the submitted text and the
    // returned replyId instead of reloading the list. It is then inserted at the top and counted
    // in replyNum.
    fun requestCreateSubComments(targetId: Long?, targetDisplayName: String?, content: String?, image: String?) {
        if (targetId == null) {
            requester()
                    .createSubComments(1, commentsInfo.id, content ?: "", image ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(t: ReplyInfo) {
                            val info = ReplyInfo()
                            info.id = t.replyId
                            info.image = image
                            info.content = content
                            // Divided by 1000 so that replyTime holds seconds, like the times that
                            // come back from the server and are formatted by secondsDayTimeInfo.
                            info.replyTime = System.currentTimeMillis() / 1000
                            info.replyUserObj = GuideInfo().apply {
                                // For a type 1 reply the target shown is the comment's author, or
                                // an empty name if the comment has no userObj.
                                nickName = commentsInfo.userObj?.displayName() ?: ""
                            }
                            // Type 1 makes the row show the plain content with no name prefix.
                            info.replyType = 1
                            info.userObj = App.get().currentUser
                            // The list now holds at least one row, so the empty placeholder is
                            // hidden.
                            emptyAdapter.contentVisibility(View.GONE)
                            subCommentsAdapter.addFirst(info)

                            commentsInfo.replyNum += 1
                            layTitle?.title("全部回复(${commentsInfo.replyNum})")

                            // The bus event carries the same commentsInfo object, with the count
                            // already raised.
                            postEvent(Bus.COMMENTS_INFO_CHANGED, commentsInfo)
                        }
                    }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
        } else {
            // Type 2 links the new reply to the tapped reply's id, not to the comment.
            requester()
                    .createSubComments(2, targetId, content ?: "", image ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(t: ReplyInfo) {
                            val info = ReplyInfo()
                            info.id = t.replyId
                            info.image = image
                            info.content = content
                            info.replyTime = System.currentTimeMillis() / 1000
                            info.replyUserObj = GuideInfo().apply {
                                // The name the reply row puts in its colored "reply to" prefix.
                                nickName = targetDisplayName
                            }
                            info.replyType = 2
                            info.userObj = App.get().currentUser
                            emptyAdapter.contentVisibility(View.GONE)
                            subCommentsAdapter.addFirst(info)

                            commentsInfo.replyNum += 1
                            layTitle?.title("全部回复(${commentsInfo.replyNum})")

                            postEvent(Bus.COMMENTS_INFO_CHANGED, commentsInfo)
                        }
                    }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
        }
    }

    // Shared by first load, pull-to-refresh, sort switch and paging. currentIndex and
    // currentSortType must be set before calling, because both are read when the request is built.
    private fun requestQuerySubCommentsList() {
        loadMoreAdapter.refresh(true)
        // On the first page the footer stays hidden, since the pull spinner from
        // ReqUi().pull(layRefresh) shows the progress. On later pages the footer is visible.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester()
                .querySubCommentsList(currentIndex, Candy.FETCH_SIZE, commentsInfo.id, currentSortType)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                    override fun onSuccess(t: ReplyInfo) {
                        // Offset 0 replaces the rows, so a refresh or a new sort order drops any
                        // stale entries. Later pages are appended.
                        if (currentIndex == 0) {
                            subCommentsAdapter.set(t.replyList)
                        } else {
                            subCommentsAdapter.add(t.replyList)
                        }
                        // The placeholder shows only when the list is still empty after this
                        // response.
                        emptyAdapter.contentVisibility(if (subCommentsAdapter.itemCount == 0) View.VISIBLE else View.GONE)
                        // Takes whatever hideRefreshing reports, judged from the total shown and
                        // the size of this page, as the end-of-list flag.
                        fetchOver = loadMoreAdapter.hideRefreshing(subCommentsAdapter.itemCount, t.replyList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Holds at most one CommentsInfo, the comment being viewed, and draws it at the top of the
    // list.
    inner class CommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        private val dataList = ArrayList<CommentsInfo>()

        fun set(source: CommentsInfo) {
            dataList.clear()
            // Clearing first keeps the list at one entry however often set is called.
            dataList.addAll(listOf(source))
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * Binds the comment row and owns its tap, avatar and like handlers. The handlers read c,
         * so they work on whatever comment was bound last.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vLine: View = itemView.findViewById(R.id.vLine)
            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vCommentsImage: ImageView = itemView.findViewById(R.id.vCommentsImage)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vCommentsText: TextView = itemView.findViewById(R.id.vCommentsText)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            /**
             * Set in refresh before any click can fire; a click before the first bind would throw.
             */
            lateinit var c: CommentsInfo
            var pos: Int = -1

            init {
                // The divider is always hidden in this header row.
                vLine.visibility = View.GONE

                // Tapping the comment opens the reply dialog without a target, which gives a type
                // 1 reply.
                itemView.setOnClickListener {
                    if (this@CommunityReplyListActivity.isLogined()) {
                        CommentsInputDialog.Builder(this@CommunityReplyListActivity)
                                .setListener(object : OnInputSubmitClickListener {
                                    override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, targetDisplayName: String?) {
                                        dialog.dismiss()
                                        requestCreateSubComments(targetId, targetDisplayName, content, image)
                                    }
                                })
                                .create()
                                .show()
                    }
                }

                // Only guide accounts react. A guide whose isDishonesty() is 1 gets an alert
                // instead of the GuideInfoActivity profile.
                vAvatar.setOnClickListener {
                    c.userObj?.run {
                        if (GuideInfo.USER_TYPE_GUIDE == userType) {
                            if (1 == isDishonesty()) {
                                AlertDialog.Builder(vAvatar.context)
                                        .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                        .setPositiveButton("好的") { dialog, _ ->
                                            dialog.dismiss()
                                        }
                                        .create()
                                        .show()
                            } else {
                                vAvatar.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to userId))
                            }
                        }
                    }
                }

                // Sends praiseType 2 to remove an existing like and 1 to add one. The matching
                // toast and tip texts are shown by the sneaker UI while the request runs.
                vPraiseCount.setOnClickListener {
                    if (this@CommunityReplyListActivity.isLogined()) {
                        val praiseType: Int
                        val toast: String
                        val tip: String
                        if (c.isPraise) {
                            praiseType = 2
                            toast = "正在取消点赞"
                            tip = "已取消"
                        } else {
                            praiseType = 1
                            toast = "正在点赞"
                            tip = "已点赞"
                        }
                        requester()
                                .praiseComments(c.id, praiseType)
                                .requestSchedulers()
                                .attach(itemView)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(t: EmptyEntity) {
                                        // Local state changes only after success. For example, if
                                        // the comment was not liked with praiseNum 5, type 1 is
                                        // sent, and on success isPraise becomes true, praiseNum 6
                                        // and the pressed icon shows.
                                        c.isPraise = praiseType == 1
                                        val drawable = if (c.isPraise) {
                                            c.praiseNum += 1
                                            compatGetDrawable(R.mipmap.community_praise_pressed)
                                        } else {
                                            c.praiseNum -= 1
                                            compatGetDrawable(R.mipmap.community_praise_normal)
                                        }
                                        vPraiseCount.setCompoundDrawables(drawable, null, null, null)
                                        vPraiseCount.text = c.praiseNum.toString()

                                        // c is the same object the activity passed to set, so this
                                        // event also carries the updated like count of
                                        // commentsInfo.
                                        postEvent(Bus.COMMENTS_INFO_CHANGED, c)
                                    }
                                }.ui(ReqUi().sneaker(this@CommunityReplyListActivity, toast, tip)))
                    }
                }
            }

            @SuppressLint("SetTextI18n")
            fun refresh(commentsInfo: CommentsInfo, position: Int) {
                c = commentsInfo
                pos = position

                // The reply count view is always hidden in this header.
                vCommentsCount.visibility = View.INVISIBLE

                // With a null userObj, the avatar and name keep whatever the view last showed.
                c.userObj?.run {
                    icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = displayName()
                }

                vTime.text = c.commentTime.secondsDayTimeInfo("comments")
                vCommentsText.text = c.content
                // Empty or null content hides the text view entirely.
                vCommentsText.visibility = if (c.content.isNullOrEmpty()) View.GONE else View.VISIBLE

                // The image field holds an emoticon name. It is resolved to a resource, and
                // EMOT_EMPTY means nothing to show, so the view is hidden.
                val imageRes = EmoticonConverter.obtainResIdByName(c.image)
                if (imageRes == EmoticonConverter.EMOT_EMPTY) {
                    vCommentsImage.visibility = View.GONE
                } else {
                    vCommentsImage.visibility = View.VISIBLE
                    vCommentsImage.setImageResource(imageRes)
                }

                // The icon follows isPraise, so a rebind after a like shows the same state the
                // click handler set.
                vPraiseCount.text = c.praiseNum.toString()
                val drawable = compatGetDrawable(if (c.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal)
                vPraiseCount.setCompoundDrawables(drawable, null, null, null)
            }
        }
    }

    // Holds the loaded and locally added replies in display order, newest local posts first.
    inner class SubCommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        private val dataList = ArrayList<ReplyInfo>()

        fun set(sourceList: List<ReplyInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Notifies a single insertion at 0 so the existing rows shift down instead of the whole
         * list being redrawn.
         */
        fun addFirst(source: ReplyInfo) {
            dataList.add(0, source)
            notifyItemInserted(0)
        }

        fun add(sourceList: List<ReplyInfo>) {
            dataList.addAll(sourceList)
            // The start of the inserted range is the old size. For example, 20 rows plus a page of
            // 10 gives notifyItemRangeInserted(20, 10).
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.reply_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vCommentsImage: ImageView = itemView.findViewById(R.id.vCommentsImage)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vCommentsText: TextView = itemView.findViewById(R.id.vCommentsText)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            /**
             * Set by refresh; every handler below reads the currently bound reply through it.
             */
            lateinit var s: ReplyInfo
            var pos: Int = -1

            init {
                // The login is checked first. Then, like the comment row, dishonest guides get an
                // alert and other guides open GuideInfoActivity with their userId.
                vAvatar.setOnClickListener {
                    if (vAvatar.isLogined()) {
                        s.userObj?.run {
                            if (GuideInfo.USER_TYPE_GUIDE == userType) {
                                if (1 == isDishonesty()) {
                                    AlertDialog.Builder(vAvatar.context)
                                            .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                            .setPositiveButton("好的") { dialog, _ ->
                                                dialog.dismiss()
                                            }
                                            .create()
                                            .show()
                                } else {
                                    vAvatar.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to userId))
                                }
                            }
                        }
                    }
                }

                itemView.setOnClickListener {
                    if (itemView.isLogined()) {
                        // Passing this reply's id and author name as the target makes the submit
                        // go down the type 2 branch of requestCreateSubComments.
                        CommentsInputDialog.Builder(this@CommunityReplyListActivity)
                                .setTargetId(s.id, s.userObj?.displayName())
                                .setListener(object : OnInputSubmitClickListener {
                                    override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, targetDisplayName: String?) {
                                        dialog.dismiss()
                                        requestCreateSubComments(targetId, targetDisplayName, content, image)
                                    }
                                })
                                .create()
                                .show()
                    }
                }

                // The same toggle as the comment row, but it calls praiseSubComments and posts no
                // bus event. For example, a liked reply with praiseNum 3 sends type 2 and drops to
                // 2 on success.
                vPraiseCount.setOnClickListener {
                    val praiseType: Int
                    val toast: String
                    val tip: String
                    if (s.isPraise) {
                        praiseType = 2
                        toast = "正在取消点赞"
                        tip = "已取消"
                    } else {
                        praiseType = 1
                        toast = "正在点赞"
                        tip = "已点赞"
                    }
                    requester()
                            .praiseSubComments(s.id, praiseType)
                            .requestSchedulers()
                            .attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(t: EmptyEntity) {
                                    s.isPraise = praiseType == 1
                                    val drawable = if (s.isPraise) {
                                        s.praiseNum += 1
                                        compatGetDrawable(R.mipmap.community_praise_pressed)
                                    } else {
                                        s.praiseNum -= 1
                                        compatGetDrawable(R.mipmap.community_praise_normal)
                                    }
                                    vPraiseCount.setCompoundDrawables(drawable, null, null, null)
                                    vPraiseCount.text = s.praiseNum.toString()
                                }
                            }.ui(ReqUi().sneaker(this@CommunityReplyListActivity, toast, tip)))
                }
            }

            fun refresh(replyInfo: ReplyInfo, position: Int) {
                s = replyInfo
                pos = position

                s.userObj?.run {
                    icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = displayName()
                }

                vTime.text = s.replyTime.secondsDayTimeInfo("comments")
                // Reply type 2 is a reply to another reply: prefix it with the target's name
                if (2 != s.replyType) {
                    vCommentsText.text = s.content
                } else {
                    // The prefix and the content are joined, and the span colors only indices 0 to
                    // replyTip.length, so the content keeps the default text color.
                    val replyTip = "回复${s.replyUserObj?.displayName()}:"
                    val sb = SpannableStringBuilder(replyTip + s.content)
                    sb.setSpan(ForegroundColorSpan(0xFF4FA1DB.toInt()), 0, replyTip.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    vCommentsText.text = sb
                }
                // Visibility depends on content alone, so a type 2 reply with empty content hides
                // the prefix too.
                vCommentsText.visibility = if (s.content.isNullOrEmpty()) View.GONE else View.VISIBLE

                // The same emoticon lookup as the comment row; EMOT_EMPTY hides the image.
                val imageRes = EmoticonConverter.obtainResIdByName(s.image)
                if (imageRes == EmoticonConverter.EMOT_EMPTY) {
                    vCommentsImage.visibility = View.GONE
                } else {
                    vCommentsImage.visibility = View.VISIBLE
                    vCommentsImage.setImageResource(imageRes)
                }

                vPraiseCount.text = s.praiseNum.toString()
                val drawable = compatGetDrawable(if (s.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal)
                vPraiseCount.setCompoundDrawables(drawable, null, null, null)
            }
        }
    }

    // A single header row that shows the current sort order and opens the menu to change it.
    inner class SubCommentsTypeAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = SingleLayoutHelper()

        /**
         * Changed by set and add, which trigger a redraw, but the holder's refresh does not
         * display it.
         */
        private var replyCount: Long = 0
        var cb: OnTypeSwitchListener? = null

        fun setListener(listener: OnTypeSwitchListener) {
            cb = listener
        }

        fun set(count: Long) {
            replyCount = count
            notifyDataSetChanged()
        }

        /**
         * The default offset of 1 counts one new reply.
         */
        fun add(offset: Long = 1) {
            replyCount += offset
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.reply_list_type, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * The header is always exactly one row, even when there are no replies.
         */
        override fun getItemCount(): Int = 1

        @SuppressLint("SetTextI18n")
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vCommentsTip: TextView = itemView.findViewById(R.id.vCommentsTip)
            private val vCommentsType: TextView = itemView.findViewById(R.id.vCommentsType)

            init {
                // Each menu choice stores the order in the activity's currentSortType and updates
                // the labels at once. Only then does it call cb, so the reload it starts already
                // sees the new value.
                vCommentsType.setOnClickListener {
                    SheetDialog.Builder(vCommentsType.context)
                            .addMenu("按时间排序", DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                currentSortType = 1
                                vCommentsTip.text = "最新回复"
                                vCommentsType.text = "按时间排序"
                                cb?.onTypeSwitch(currentSortType)
                            })
                            .addMenu("按热度排序", DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                currentSortType = 2
                                vCommentsTip.text = "最热回复"
                                vCommentsType.text = "按热度排序"
                                cb?.onTypeSwitch(currentSortType)
                            })
                            .create()
                            .show()
                }
            }

            /**
             * Redraws the labels from currentSortType. Any value other than 1 or 2 hides the tip
             * and leaves the type label as it was.
             */
            fun refresh() {
                when (currentSortType) {
                    1 -> {
                        vCommentsTip.visibility = View.VISIBLE
                        vCommentsTip.text = "最新回复"

                        vCommentsType.text = "按时间排序"
                    }
                    2 -> {
                        vCommentsTip.visibility = View.VISIBLE
                        vCommentsTip.text = "最热回复"

                        vCommentsType.text = "按热度排序"
                    }
                    else -> vCommentsTip.visibility = View.GONE
                }
            }
        }
    }

    // Called by the sort header after currentSortType has already been updated; the activity uses
    // it to restart paging from offset 0.
    interface OnTypeSwitchListener {
        fun onTypeSwitch(type: Int)
    }
}
