/*
 * Shows every comment on one piece of content in a single RecyclerView built from stacked delegate
 * adapters: an empty placeholder, a hot header and list, a recent header and list, and a load-more
 * footer. onCreate reads the content from the intent and wires up scroll paging, pull-to-refresh
 * and the comment input dialog, then loads the hot list and the first recent page together. A
 * posted top-level comment is built locally and inserted at the top of the recent list. A reply,
 * or a bus event, updates the counts in both lists by comment id. fetchOver and currentIndex are
 * shared by paging and refresh: refresh resets them, and each page result sets fetchOver again.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.isLogined
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.recyclerview.adapter.EmptyAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.comments_list_activity.*

class CommentsListActivity : BaseActivity() {

    // Each header adapter shows its single row only while its count is nonzero. Hot and recent
    // comments are kept in separate list adapters, so one comment id can appear in both.
    private val commentsHotTipAdapter = CommentsTipAdapter()
    private val commentsHotAdapter = CommentsAdapter()
    private val commentsRecentTipAdapter = CommentsTipAdapter()
    private val commentsRecentAdapter = CommentsAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    private val emptyAdapter = EmptyAdapter()
    // Set first thing in onCreate, before any request; every request below uses its id.
    private lateinit var contentInfo: ContentInfo
    // While true, the scroll-to-bottom listener does nothing. A pull refresh resets it, and each
    // loaded page sets it from the footer's hideRefreshing result.
    private var fetchOver = false
    // Offset of the next recent page. When it is 0 the page replaces the recent list; otherwise
    // the page is appended.
    private var currentIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments_list_activity)
        // Must run before requestQueryCommentsAllList, which reads contentInfo.id.
        contentInfo = fromJson(intent.getStringExtra("contentInfo"), ContentInfo::class.java)
        layTitle?.title("全部评论")
        // Sizes the empty placeholder to the screen height minus 150dp, converted to pixels.
        emptyAdapter.contentHeight = Candy.screenHeight - convertDpToPx(150f)
        // Gives each header its type with a count of 0, so getItemCount returns 0 and both headers
        // stay hidden until data arrives.
        commentsHotTipAdapter.set(0, "hot")
        commentsRecentTipAdapter.set(0, "recent")
        // This list order is the top-to-bottom order of the sections on screen.
        vRecycler.initialAdapter(listOf(emptyAdapter, commentsHotTipAdapter, commentsHotAdapter, commentsRecentTipAdapter, commentsRecentAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) {
                return@Runnable
            }
            // The next offset is the number of recent comments already shown. For example, with 20
            // loaded, the next request starts at 20.
            currentIndex = commentsRecentAdapter.itemCount
            requestQueryCommentsRecentlyList()
        })
        layRefresh.initialPullEvent(Runnable {
            // A pull refresh restarts paging from offset 0 and re-enables it before reloading both
            // lists.
            currentIndex = 0
            fetchOver = false
            requestQueryCommentsAllList()
        }, vRecycler)
        // If the user is not logged in, the tap does nothing and no dialog opens.
        vToComments.setOnClickListener popup@ {
            if (!isLogined()) {
                return@popup
            }
            CommentsInputDialog.Builder(this)
                .setListener(object : OnInputSubmitClickListener {
                    override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, displayName: String?) {
                        dialog.dismiss()
                        // Whatever targetId the dialog reports is passed on; requestCreateComments
                        // posts a top-level comment when it is null and a reply when it is not.
                        requestCreateComments(content, image, targetId)
                    }
                })
                .create()
                .show()
        }
        requestQueryCommentsAllList()
    }

    // Zips the hot list with the first recent page, so the BiFunction runs only after both
    // responses arrive. Its String result is discarded. If either response fails the code check,
    // the refresh spinner is stopped and the adapters keep their old data.
    private fun requestQueryCommentsAllList() {
        requester(this).queryCommentsHotList(contentInfo.id).requestSchedulers().attach(this)
            .zipWith(requester(this).queryCommentsList(0, Candy.FETCH_SIZE, contentInfo.id).requestSchedulers().attach(this),
                BiFunction<CommentsInfo, CommentsInfo, String> { commentsHotListObj, commentsListObj ->
                    if (!Candy.assertRespCode(commentsHotListObj) || !Candy.assertRespCode(commentsListObj)) {
                        layRefresh.apply {
                            if (isRefreshing) {
                                refreshComplete()
                            }
                        }
                        return@BiFunction ""
                    }
                    // extraReal() carries the payload, which is cast to CommentsInfo for its count
                    // and commentList.
                    val hotWrapper = commentsHotListObj.extraReal() as CommentsInfo
                    commentsHotTipAdapter.set(hotWrapper.count, "hot")
                    commentsHotAdapter.set(hotWrapper.commentList)
                    // 最新
                    val listWrapper = commentsListObj.extraReal() as CommentsInfo
                    commentsRecentTipAdapter.set(listWrapper.count, "recent")
                    commentsRecentAdapter.set(listWrapper.commentList)
                    // The placeholder appears only when both totals are zero. For example, hot 0
                    // and recent 3 gives 3, so it stays GONE.
                    emptyAdapter.contentVisibility(if (hotWrapper.count + listWrapper.count == 0L) View.VISIBLE else View.GONE)
                    // Uses the total recent items now shown and the size of this page to decide
                    // whether more pages remain.
                    fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, listWrapper.commentList.size)
                    layRefresh.apply {
                        if (isRefreshing) {
                            refreshComplete()
                        }
                    }
                    return@BiFunction ""
                }).subscribe({}, {
                    layRefresh.apply {
                        if (isRefreshing) {
                            refreshComplete()
                        }
                    }
                })
    }

    // Loads one recent page starting at currentIndex. The request UI is tied to layRefresh through
    // ReqUi.pull.
    private fun requestQueryCommentsRecentlyList() {
        loadMoreAdapter.refresh(true)
        // The footer stays hidden for a first-page load and is shown while paging further.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester(this).queryCommentsList(currentIndex, Candy.FETCH_SIZE, contentInfo.id).requestSchedulers()
                .attach(this).subscribe(object: SimpleObserver<CommentsInfo, CommentsInfo>() {

                    override fun onSuccess(t: CommentsInfo) {
                        // Offset 0 replaces the recent list, and any other offset appends this
                        // page after the existing items.
                        if (currentIndex == 0) {
                            commentsRecentAdapter.set(t.commentList)
                        } else {
                            commentsRecentAdapter.add(t.commentList)
                        }
                        fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, t.commentList.size)
                    }

                }.ui(ReqUi().pull(layRefresh)))
    }

    // A null targetId posts a top-level comment on the content. Otherwise the text and picture are
    // sent as a reply to the comment with that id. Null text or pic are sent as empty strings.
    fun requestCreateComments(text: String?, pic: String?, targetId: Long?) {
        if (targetId == null) {
            requester(this).createComments(contentInfo.id, text ?: "", pic ?: "").requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {

                    override fun onSuccess(t: CommentsInfo) {
                        // Builds the new item on the client from the server's commentId plus the
                        // submitted text and picture, rather than reloading the list. commentTime
                        // is in seconds, matching how refresh formats it.
                        val c = CommentsInfo()
                        c.id = t.commentId
                        c.image = pic
                        c.content = text
                        c.commentTime = System.currentTimeMillis() / 1000
                        c.userObj = App.get().currentUser
                        // The new comment goes at the top of the recent list only; the hot list is
                        // unchanged. Then the empty state is hidden, the recent header count goes
                        // up by one, and contentInfo.commentNum is incremented.
                        commentsRecentAdapter.addFirst(c)
                        emptyAdapter.contentVisibility(View.GONE)
                        commentsRecentTipAdapter.add()
                        contentInfo.commentNum++
                        layTitle?.title("全部评论")
                    }

                }.ui(ReqUi().sneaker(this, "正在评论", "已评论")))
        } else {
            requester(this).createSubComments(1, targetId, text ?: "", pic ?: "").requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {

                    override fun onSuccess(t: ReplyInfo) {
                        // Called with no counts, notifyInfo adds one to replyNum. Each list that
                        // holds the target comment is bumped, and a list without it is left
                        // unchanged.
                        commentsRecentAdapter.notifyInfo(targetId)
                        commentsHotAdapter.notifyInfo(targetId)
                    }

                }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
        }
    }

    // COMMENTS_INFO_CHANGED overwrites the reply count, praise count and praise flag of the
    // matching comment in both lists with the event's values.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.COMMENTS_INFO_CHANGED -> {
                val c = event.obj as CommentsInfo
                commentsRecentAdapter.notifyInfo(c.id, c.replyNum, c.praiseNum, c.isPraise)
                commentsHotAdapter.notifyInfo(c.id, c.replyNum, c.praiseNum, c.isPraise)
            }
        }
    }

    //region adapter
    inner class CommentsTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Header state: the number shown in the label and the type string that selects which label
         * is used.
         */
        private var commentCount = 0L
        private var type: String? = null
        val layoutHelper = LinearLayoutHelper()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vCommentsTip: TextView

            init {
                vCommentsTip = itemView.findViewById(R.id.vCommentsTip)
            }

            fun refresh() {
                // "hot" and "recent" pick the two labels; any other type shows empty text.
                when(type) {
                    "hot" -> {
                        vCommentsTip.text = "热门评论($commentCount)"
                    }
                    "recent" -> {
                        vCommentsTip.text = "最新评论($commentCount)"
                    }
                    else -> {
                        vCommentsTip.text = ""
                    }
                }
            }
        }

        /**
         * Replaces both type and count and rebinds the header. A count of 0 hides it.
         */
        fun set(count: Long, typeValue: String) {
            type = typeValue
            commentCount = count
            notifyDataSetChanged()
        }

        /**
         * Adds offset to the shown count, 1 by default. Going from 0 to 1 makes the hidden header
         * appear.
         */
        fun add(offset: Long = 1L) {
            commentCount += offset
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments_tip, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ViewHolder
            vh.refresh()
        }

        override fun getItemCount(): Int {
            // The header is a single row that exists only while the count is nonzero.
            return if (commentCount == 0L) 0 else 1
        }
    }

    inner class CommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Backing list for this section. Positions given to the adapter index directly into it.
         */
        private val dataList = ArrayList<CommentsInfo>()
        val layoutHelper = LinearLayoutHelper()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar: ImageView
            private val vCommentsImage: ImageView
            private val vDisplayName: TextView
            private val vTime: TextView
            private val vCommentsText: TextView
            private val vCommentsCount: TextView
            val vPraiseCount: TextView
            // pos and c are set on every bind. The click listeners below are set once in init and
            // read c when tapped, so they act on whichever comment is bound at that moment.
            var pos = -1
            lateinit var c: CommentsInfo

            init {
                vAvatar = itemView.findViewById(R.id.vAvatar)
                vCommentsImage = itemView.findViewById(R.id.vCommentsImage)
                vDisplayName = itemView.findViewById(R.id.vDisplayName)
                vTime = itemView.findViewById(R.id.vTime)
                vCommentsText = itemView.findViewById(R.id.vCommentsText)
                vCommentsCount = itemView.findViewById(R.id.vCommentsCount)
                vPraiseCount = itemView.findViewById(R.id.vPraiseCount)
                vAvatar.setOnClickListener {
                    if (!vAvatar.isLogined()) {
                        return@setOnClickListener
                    }
                    // Only authors whose userType is the guide type open a profile. If
                    // isDishonesty is 1, an alert is shown instead and no profile opens.
                    c.userObj?.apply {
                        if (GuideInfo.USER_TYPE_GUIDE == userType) {
                            if (isDishonesty == 1) {
                                AlertDialog.Builder(vAvatar.context)
                                    .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                    .setPositiveButton("好的") { dialog, _ -> dialog.dismiss() }
                                    .create()
                                    .show()
                                return@setOnClickListener
                            }
                            vAvatar.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to userId))
                        }
                    }
                }
                vCommentsCount.setOnClickListener {
                    // Opens the reply list and passes the bound comment as JSON under
                    // "commentsInfo".
                    vCommentsCount.startActivity(CommunityReplyListActivity::class.java, mapOf("commentsInfo" to vCommentsCount.toJson(c)))
                }
                itemView.setOnClickListener {
                    if (!itemView.isLogined()) {
                        return@setOnClickListener
                    }
                    // The dialog is targeted at the bound comment's id, so its submit takes the
                    // reply branch of requestCreateComments.
                    CommentsInputDialog.Builder(this@CommentsListActivity)
                            .setTargetId(c.id, c.userObj?.displayName())
                            .setListener(object : OnInputSubmitClickListener {

                                override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, displayName: String?) {
                                    dialog.dismiss()
                                    requestCreateComments(content, image, targetId)
                                }

                            }).create().show()
                }
                vPraiseCount.setOnClickListener {
                    if (!this@CommentsListActivity.isLogined()) {
                        return@setOnClickListener
                    }
                    // The current isPraise flag decides which request is sent. The flag, icon and
                    // count change only in onSuccess, so a failed request leaves them as they
                    // were.
                    if (c.isPraise) {
                        requester(this).praiseComments(c.id, 2).requestSchedulers().attach(itemView).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                            override fun onSuccess(t: EmptyEntity) {
                                c.isPraise = false
                                val d = compatGetDrawable(R.mipmap.community_praise_normal)
                                vPraiseCount.setCompoundDrawables(d, null, null, null)
                                // Undoing a praise lowers the local count by one and shows it.
                                c.praiseNum--
                                vPraiseCount.text = c.praiseNum.toString()
                            }

                        }.ui(ReqUi().sneaker(this@CommentsListActivity, "正在取消点赞", "已取消")))
                    } else {
                        requester(this).praiseComments(c.id, 1).requestSchedulers().attach(itemView).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                            override fun onSuccess(t: EmptyEntity) {
                                c.isPraise = true
                                val d = compatGetDrawable(R.mipmap.community_praise_pressed)
                                vPraiseCount.setCompoundDrawables(d, null, null, null)
                                // A successful praise raises the local count by one and shows it.
                                c.praiseNum++
                                vPraiseCount.text = c.praiseNum.toString()
                            }

                        }.ui(ReqUi().sneaker(this@CommentsListActivity, "正在点赞", "已点赞")))
                    }
                }
            }

            // Binds a comment into the recycled views and stores it in c for the click listeners.
            // Name and avatar are written only when userObj is non-null.
            fun refresh(commentsInfo: CommentsInfo, position: Int) {
                this.c = commentsInfo
                pos = position
                c.userObj?.let {
                    it.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = it.displayName()
                }
                vTime.text = c.commentTime.secondsDayTimeInfo("comments")
                vCommentsText.text = c.content
                vCommentsText.visibility = if (c.content.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The image field is treated as an emoticon name. It is mapped to a drawable
                // resource, and EMOT_EMPTY hides the image view.
                val imageId = EmoticonConverter.obtainResIdByName(c.image)
                if (imageId == EmoticonConverter.EMOT_EMPTY) {
                    vCommentsImage.visibility = View.GONE
                } else {
                    vCommentsImage.visibility = View.VISIBLE
                    vCommentsImage.setImageResource(imageId)
                }
                vPraiseCount.text = c.praiseNum.toString()
                val d = compatGetDrawable(if (c.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal)
                vPraiseCount.setCompoundDrawables(d, null, null, null)
                vCommentsCount.text = "共${c.replyNum}条回复>>"
                // The reply link is hidden when a comment has no replies.
                vCommentsCount.visibility = if (c.replyNum == 0) View.GONE else View.VISIBLE
            }
        }

        /**
         * Replaces the whole list and redraws the entire section.
         */
        fun set(sourceList: List<CommentsInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Inserts at index 0 with a single insert notification, so the rows already shown shift
         * down by one.
         */
        fun addFirst(source: CommentsInfo) {
            dataList.add(0, source)
            notifyItemInserted(0)
        }

        fun add(sourceList: List<CommentsInfo>) {
            dataList.addAll(sourceList)
            // The insert range starts at the old size. For example, 20 existing plus 10 new gives
            // a start of 20 and a count of 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Finds the first comment with this id; if there is none, nothing changes. A null replyNum
         * increments the reply count, while a given value replaces it. Praise fields change only
         * when a value is passed. Only the matching row is redrawn.
         */
        fun notifyInfo(sourceId: Long, replyNum: Int? = null, praiseNum: Int? = null, isPraise: Boolean? = null) {
            dataList.firstOrNull { sourceId == it.id }?.let {
                    val pos = dataList.indexOf(it)
                    if (pos < 0) {
                        return@let
                    }
                    if (replyNum == null) {
                        it.replyNum++
                    } else {
                        it.replyNum = replyNum
                    }
                    if (praiseNum != null) {
                        it.praiseNum = praiseNum
                    }
                    if (isPraise != null) {
                        it.isPraise = isPraise
                    }
                    notifyItemChanged(pos)
                }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments, parent, false)
            return ViewHolder(root)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ViewHolder
            // Passes the comment at this position, and the position itself, into the holder.
            vh.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }
    }
    //endregion
}
