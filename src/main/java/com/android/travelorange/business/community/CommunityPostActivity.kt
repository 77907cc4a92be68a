/*
 * Shows one post as a single vlayout RecyclerView: a title row, text and image cells, a menu row
 * with counts, sticky hot and recent comment headers with their lists, and a load-more footer.
 * Loading fetches the post first. refreshPost then fetches hot comments and the first recent page
 * together, and bottom scrolling pages further recent comments. contentInfo is the shared state
 * every post row reads. New comments, replies, shares and bus events change the local counts
 * instead of reloading.
 */
package com.android.travelorange.business.community

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.alibaba.android.vlayout.layout.StickyLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.api.resp.ThemeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import com.tencent.tauth.Tencent
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.community_post_activity.*

/**
 * 社区帖子详情
 */
class CommunityPostActivity : BaseActivity() {

    // Null until the first post load succeeds. While it is null, the title and menu rows have no
    // items, and comment, share and paging requests do nothing.
    var contentInfo: ContentInfo? = null
    // The postDesc of the first text cell (type 1). It is null when there is no post or no text
    // cell.
    val shareDesc get() = contentInfo?.postInfo?.firstOrNull { it.type == 1 }?.postDesc
    // Given to the Tencent result handlers in onActivityResult.
    internal val qqShareListener = PostQqShareListener(this)

    // The list order passed to initialAdapter below sets the on-screen order of these sections.
    private val articlePreviewTitleAdapter = ArticlePreviewTitleAdapter()
    private val postCellAdapter = PostCellAdapter()
    private val postMenuAdapter = PostMenuAdapter()
    private val commentsHotTipAdapter = CommentsTipAdapter()
    private val commentsHotAdapter = CommentsAdapter()
    private val commentsRecentTipAdapter = CommentsTipAdapter()
    private val commentsRecentAdapter = CommentsAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next recent page: 0 for the first page, otherwise the count of recent comments
    // already shown.
    private var currentIndex = 0
    // Set from hideRefreshing after each page. While it is true, bottom scrolling fetches nothing
    // until a pull refresh clears it.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_post_activity)

        // Types are set now with a count of 0, so both headers stay hidden until counts arrive.
        commentsHotTipAdapter.set(0, "hot")
        commentsRecentTipAdapter.set(0, "recent")
        vRecycler.initialAdapter(listOf(articlePreviewTitleAdapter, postCellAdapter, postMenuAdapter, commentsHotTipAdapter,
                commentsHotAdapter, commentsRecentTipAdapter, commentsRecentAdapter, loadMoreAdapter))
        // Example: with 20 recent comments shown, the next page is requested from offset 20. The
        // contentInfo check matters because the paging request reads contentInfo!!.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver && contentInfo != null) {
                currentIndex = commentsRecentAdapter.itemCount
                requestQueryCommentsRecentlyList()
            }
        })
        // A pull refresh resets paging and reloads the post, which reloads both comment lists
        // through refreshPost.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryPostInfo()
        }, vRecycler)
        vToComments.setOnClickListener(CreateCommentClickListener(this))

        requestQueryPostInfo()
    }

    // 横幅和帖子列表传 themeId，消息传 msgContentId
    private fun requestQueryPostInfo() {
        val themeId = intent.getStringExtra("themeId")
        // A null or empty themeId falls back to msgContentId, which defaults to 0 when that extra
        // is absent.
        if (themeId.isNullOrEmpty()) {
            requester().querySubjectContentInfo(intent.getLongExtra("msgContentId", 0))
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                        override fun onSuccess(o: ContentInfo) {
                            refreshPost(o.contentInfo)
                        }
                    }.ui(ReqUi().toast2().pull(layRefresh)))
        } else {
            // themeId arrives as a string and is parsed to a Long here.
            requester().queryThemeInfo(themeId!!.toLong())
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ThemeInfo, ThemeInfo>() {
                        override fun onSuccess(o: ThemeInfo) {
                            refreshPost(o.themeInfo.content!!)
                        }
                    }.ui(ReqUi().toast2().pull(layRefresh)))
        }
    }

    // contentInfo must be assigned before the comment request, because that request reads
    // contentInfo!!.id.
    private fun refreshPost(ci: ContentInfo) {
        contentInfo = ci
        // layTitle is accessed with a safe call, so a layout without it just skips the title.
        layTitle?.title(ci.title ?: "")
        articlePreviewTitleAdapter.notifyDataSetChanged()
        postCellAdapter.notifyDataSetChanged()
        postMenuAdapter.notifyDataSetChanged()
        requestQueryCommentsAllList()
    }

    // A null targetId creates a top-level comment on the post; otherwise the text is sent as a
    // reply to that comment. Null text or image is sent as "".
    fun requestCreateComments(text: String?, pic: String?, targetId: Long?) {
        val ci = contentInfo ?: return
        if (targetId == null) {
            requester().createComments(ci.id, text ?: "", pic ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                        override fun onSuccess(o: CommentsInfo) {
                            // The new comment is built locally from the returned id and the
                            // current user, with a time in seconds to match the other comment
                            // times. It is inserted at the top of the recent list only; the hot
                            // list is not touched.
                            commentsRecentAdapter.addFirst(CommentsInfo().apply {
                                id = o.commentId
                                image = pic
                                content = text
                                commentTime = System.currentTimeMillis() / 1000
                                userObj = App.get().currentUser
                            })
                            // If the recent count was 0, this makes the header appear, since its
                            // item count goes from 0 to 1.
                            commentsRecentTipAdapter.add()
                            // The post's comment count is changed in place, and the menu row is
                            // redrawn to show it.
                            ++ci.commentNum
                            postMenuAdapter.notifyDataSetChanged()
                        }
                    }.ui(ReqUi().sneaker(this, "正在评论", "已评论")))
        } else {
            requester().createSubComments(1, targetId, text ?: "", pic ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(o: ReplyInfo) {
                            // With no counts passed, notifyInfo adds one to replyNum. Both lists
                            // are updated because the comment may appear in either or both.
                            commentsHotAdapter.notifyInfo(targetId)
                            commentsRecentAdapter.notifyInfo(targetId)
                        }
                    }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
        }
    }

    fun requestShareContent() {
        val ci = contentInfo ?: return
        // Reports the share for this post. Only on success is shareNum raised by one and the menu
        // row redrawn.
        requester().shareContent(ci.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        Candy.sneaker(this@CommunityPostActivity, "分享完成", R.mipmap.sneaker_success)
                        ci.shareNum += 1L
                        postMenuAdapter.notifyDataSetChanged()
                    }
                })
    }

    private fun requestQueryCommentsAllList() {
        val id = contentInfo!!.id
        // zip waits for both responses, and the "" it returns is only a placeholder result. The
        // recent list is replaced from offset 0 here, matching a reset currentIndex.
        Observable.zip(requester().queryCommentsHotList(id).requestSchedulers().attach(this),
                requester().queryCommentsList(0, Candy.FETCH_SIZE, id).requestSchedulers().attach(this),
                BiFunction<CommentsInfo, CommentsInfo, String> { hotObj, listObj ->
                    if (Candy.assertRespCode(hotObj) && Candy.assertRespCode(listObj)) {
                        val hotWrapper = hotObj.extraReal() as CommentsInfo
                        commentsHotTipAdapter.set(hotWrapper.count, "hot")
                        commentsHotAdapter.set(hotWrapper.commentList)
                        val listWrapper = listObj.extraReal() as CommentsInfo
                        commentsRecentTipAdapter.set(listWrapper.count, "recent")
                        commentsRecentAdapter.set(listWrapper.commentList)
                        // Example: a first page of 20 recent comments passes 20 and 20 to
                        // hideRefreshing, whose result decides whether bottom scrolling may
                        // request more.
                        fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, listWrapper.commentList.size)
                    }
                    ""
                }).subscribe({}, {
                    // An error in either request lands here, leaves paging open and shows a toast.
                    fetchOver = false
                    Toast.makeText(this@CommunityPostActivity, "评论加载失败", Toast.LENGTH_SHORT).show()
                })
    }

    private fun requestQueryCommentsRecentlyList() {
        // Shows the footer in its loading state, with its content hidden when loading from offset
        // 0.
        loadMoreAdapter.refresh(true)
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester().queryCommentsList(currentIndex, Candy.FETCH_SIZE, contentInfo!!.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                    override fun onSuccess(o: CommentsInfo) {
                        // Offset 0 replaces the recent list; any other offset appends the page
                        // after the comments already shown.
                        if (currentIndex == 0) commentsRecentAdapter.set(o.commentList) else commentsRecentAdapter.add(o.commentList)
                        fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, o.commentList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // Applies reply count, praise count and praise state received from other screens to whichever
    // lists hold that comment id.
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

    // Every result is passed to the Tencent SDK with qqShareListener.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        if (requestCode == 10100) if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) Tencent.handleResultData(data, qqShareListener)
    }

    // One row showing the post title, present only while contentInfo is set. Its clicks go to
    // ArticlePreviewTitleClickListener.
    inner class ArticlePreviewTitleAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Exposes the activity to click listeners that receive this adapter's holders.
         */
        val activity get() = this@CommunityPostActivity

        private val layoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.textview, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount() = if (contentInfo == null) 0 else 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@ArticlePreviewTitleAdapter

            private val vText = itemView.findViewById<TextView>(R.id.vText)

            init {
                vText.setOnClickListener(ArticlePreviewTitleClickListener(this))
            }

            fun refresh() {
                vText.text = contentInfo?.title
            }
        }
    }

    // 帖子内容：1文字 2图片
    inner class PostCellAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()

        /**
         * Empty when there is no post or it has no cells, so the adapter shows nothing.
         */
        private val cells get() = contentInfo?.postInfo ?: emptyList()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.article_preview_cell, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(cells[position])
        }

        override fun getItemCount() = cells.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vImg = itemView.findViewById<ImageView>(R.id.vImg)
            private val vText = itemView.findViewById<TextView>(R.id.vText)

            /**
             * Any type other than 1 or 2 hides both views. For type 2, postDesc is loaded by Glide
             * as the image source.
             */
            fun refresh(pi: ContentInfo.PostInfo) {
                vText.visibility = if (pi.type == 1) View.VISIBLE else View.GONE
                vImg.visibility = if (pi.type == 2) View.VISIBLE else View.GONE
                if (pi.type == 1) vText.text = pi.postDesc
                else if (pi.type == 2) Glide.with(vImg.context).load(pi.postDesc).into(vImg)
            }
        }
    }

    // One row with the post date and its view, comment, share and praise counts, all read from
    // contentInfo each time it is bound.
    inner class PostMenuAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityPostActivity

        private val layoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_post_menu, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount() = if (contentInfo == null) 0 else 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@PostMenuAdapter

            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vSeeCount: TextView = itemView.findViewById(R.id.vSeeCount)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)
            private val vShareCount: TextView = itemView.findViewById(R.id.vShareCount)
            /**
             * Left non-private, unlike the other views, so the praise listener code can reach it
             * through the holder.
             */
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            init {
                vPraiseCount.setOnClickListener(PostMenuPraiseClickListener(this))
                vShareCount.setOnClickListener(PostMenuShareClickListener(this))
            }

            fun refresh() {
                contentInfo?.apply {
                    // The time is formatted with the pattern "yyyy-MM-dd".
                    vTime.text = createTime.secondsDayTimeInfo("yyyy-MM-dd")
                    vSeeCount.text = seeNum.toString()
                    vCommentsCount.text = commentNum.toString()
                    vShareCount.text = shareNum.toString()
                    vPraiseCount.text = praiseNum.toString()
                    // Shows the pressed icon when the post is already praised, otherwise the
                    // normal icon.
                    vPraiseCount.setCompoundDrawables(compatGetDrawable(if (isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal), null, null, null)
                }
            }
        }
    }

    // A sticky header over a comment list. It has one item only while its count is non-zero; for
    // example, set(12, "hot") shows "热门评论(12)".
    inner class CommentsTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = StickyLayoutHelper()
        private var commentCount = 0L
        private var type: String? = null

        fun set(count: Long, typeValue: String) {
            type = typeValue
            commentCount = count
            notifyDataSetChanged()
        }

        /**
         * Raises the shown count by one by default, without refetching.
         */
        fun add(offset: Long = 1) {
            commentCount += offset
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments_tip, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount() = if (commentCount == 0L) 0 else 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCommentsTip: TextView = itemView.findViewById(R.id.vCommentsTip)

            fun refresh() {
                vCommentsTip.text = when (type) {
                    "hot" -> "热门评论($commentCount)"
                    "recent" -> "最新评论($commentCount)"
                    else -> ""
                }
            }
        }
    }

    // Keeps its own copy of comments. set replaces all with a full refresh, addFirst inserts at 0,
    // and add appends with a range insert; for example, 20 items plus 10 gives
    // notifyItemRangeInserted(20, 10).
    inner class CommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityPostActivity

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = arrayListOf<CommentsInfo>()

        fun set(sourceList: List<CommentsInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun addFirst(source: CommentsInfo) {
            dataList.add(0, source)
            notifyItemInserted(0)
        }

        fun add(sourceList: List<CommentsInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Updates only the first comment with this id; an id not in the list does nothing. A null
         * replyNum adds one reply, for example 3 becomes 4. Praise values overwrite only when
         * given.
         */
        fun notifyInfo(sourceId: Long, replyNum: Int? = null, praiseNum: Int? = null, isPraise: Boolean? = null) {
            val idx = dataList.indexOfFirst { it.id == sourceId }
            if (idx >= 0) {
                val c = dataList[idx]
                if (replyNum == null) c.replyNum += 1 else c.replyNum = replyNum
                praiseNum?.let { c.praiseNum = it }
                isPraise?.let { c.isPraise = it }
                notifyItemChanged(idx)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@CommentsAdapter

            /**
             * Reassigned on each bind. Click listeners read it at click time, so after recycling
             * they act on the comment currently shown.
             */
            lateinit var c: CommentsInfo

            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vCommentsImage: ImageView = itemView.findViewById(R.id.vCommentsImage)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vCommentsText: TextView = itemView.findViewById(R.id.vCommentsText)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            init {
                vAvatar.setOnClickListener(CommentsAvatarClickListener(vAvatar, this))
                vCommentsCount.setOnClickListener(CommentsReplyClickListener(vCommentsCount, this))
                itemView.setOnClickListener(CommentsInputClickListener(itemView, this))
                vPraiseCount.setOnClickListener(CommentsPraiseClickListener(this, itemView))
            }

            fun refresh(commentsInfo: CommentsInfo) {
                c = commentsInfo
                c.userObj?.apply {
                    icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = displayName()
                }
                // The comment time is formatted with the "comments" argument.
                vTime.text = c.commentTime.secondsDayTimeInfo("comments")
                vCommentsText.text = c.content
                vCommentsText.visibility = if (c.content.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The image field is turned into a resource id by name. EMOT_EMPTY hides the image
                // view; any other id is shown.
                EmoticonConverter.obtainResIdByName(c.image).apply {
                    if (this == EmoticonConverter.EMOT_EMPTY) vCommentsImage.visibility = View.GONE
                    else {
                        vCommentsImage.visibility = View.VISIBLE
                        vCommentsImage.setImageResource(this)
                    }
                }
                vPraiseCount.text = c.praiseNum.toString()
                vPraiseCount.setCompoundDrawables(compatGetDrawable(if (c.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal), null, null, null)
                // Shows, for example, "共3条回复>>", and hides the line entirely when there are no
                // replies.
                vCommentsCount.text = "共${c.replyNum}条回复>>"
                vCommentsCount.visibility = if (c.replyNum == 0) View.GONE else View.VISIBLE
            }
        }
    }
}
