/*
 * Shows one community text-and-image article, with a stats header, hot and recent comment lists,
 * and paged loading, all as rows of one RecyclerView. `onCreate` builds the adapter chain and
 * calls `requestQueryContentInfo`. When that succeeds, it replaces `contentInfo`, starts the study
 * countdown and loads both comment lists together. The inner adapters read the activity's
 * `contentInfo` and counters directly, so each update changes those fields first and then notifies
 * the adapter. The header holder creates the WebView and assigns `vWeb`, `vState` and
 * `vShareCount`, so those stay null until the header row has been bound.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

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
import com.android.travelorange.Linker
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.isActivityAlive
import com.android.travelorange.isLogined
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spWrite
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
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.ShareDialog
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.community_text_image_activity.*

/**
 * 社区图文咨询
 */
class CommunityTextImageActivity : BaseActivity() {

    //--------------------- REFERENCES ---------------------
    private var layWebContainer: ViewGroup? = null
    // Assigned in the header ViewHolder's init, not in `onCreate`, so every use is null-safe until
    // the first header row exists.
    private var vShareCount: TextView? = null
    private var vState: TextView? = null
    private var vWeb: WebView? = null
    //--------------------- REFERENCES ---------------------

    private val textImageContentAdapter = TextImageContentAdapter()
    // The order of these adapters in the list passed to `initialAdapter` sets the row order:
    // header, hot tip, hot comments, recent tip, recent comments, load-more footer.
    private val commentsHotTipAdapter = CommentsTipAdapter()
    private val commentsHotAdapter = CommentsAdapter()
    private val commentsRecentTipAdapter = CommentsTipAdapter()
    private val commentsRecentAdapter = CommentsAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Starts as the JSON passed in the "contentInfo" intent extra and is replaced by each
    // successful content query; the header, share, praise and study code all read this one object.
    private lateinit var contentInfo: ContentInfo
    // Offset of the next recent-comments page; it is set to the number of recent comments already
    // shown, so 20 loaded means the next request starts at 20.
    private var currentIndex = 0
    // Holds the result of `loadMoreAdapter.hideRefreshing` after each recent page; while true,
    // scrolling to the bottom requests nothing more until a pull-to-refresh resets it.
    private var fetchOver = false
    // Set only when a WeChat share starts from this screen, so a WeChat callback event triggered
    // by another screen is not counted here.
    private var wxSharePending = false

    // Each tick of the interval started in `intervalCountdown` takes one from `countdown`; the
    // study request fires only on the tick that brings it to exactly 0, and it is never reset.
    private val intervalCountdown = 60
    private var countdown = intervalCountdown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_text_image_activity)

        // The screen cannot work without this extra, because `contentInfo` is lateinit and every
        // request uses its id.
        val contentInfoStr = intent.getStringExtra("contentInfo")
        contentInfo = fromJson(contentInfoStr, ContentInfo::class.java)

        // Uses the title from the intent before the server copy arrives; a missing title shows as
        // empty text.
        layTitle?.title(contentInfo.title ?: "")

        remindTrainingTipFirstTime()

        // Both stay invisible until the first content query succeeds, when they are handed to
        // `ReqUi.fadeInArr`.
        layRefresh.visibility = View.INVISIBLE
        layComments.visibility = View.INVISIBLE

        // A count of 0 makes a tip adapter report no rows, so neither heading shows until real
        // counts arrive; the type string picks the heading text.
        commentsHotTipAdapter.set(0, "hot")
        commentsRecentTipAdapter.set(0, "recent")
        vRecycler.initialAdapter(listOf(textImageContentAdapter, commentsHotTipAdapter, commentsHotAdapter,
                commentsRecentTipAdapter, commentsRecentAdapter, loadMoreAdapter))
        // Paging continues from the current size of the recent list, so comments inserted locally
        // by `addFirst` also move the offset forward.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = commentsRecentAdapter.itemCount
                requestQueryCommentsRecentlyList()
            }
        })
        // A pull restarts everything from the content query, which then reloads both comment lists
        // from the first page.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryContentInfo()
        }, vRecycler)

        // Nothing happens when the user is not logged in. Unlike the per-comment click handler, no
        // `setTargetId` call is made here.
        vToComments.setOnClickListener {
            if (isLogined()) {
                CommentsInputDialog.Builder(this).setListener(object : OnInputSubmitClickListener {
                    override fun onInputSubmitClick(dialog: Dialog,
                                                    content: String?,
                                                    image: String?,
                                                    targetId: Long?,
                                                    displayName: String?) {
                        dialog.dismiss()
                        requestCreateComments(content, image, targetId)
                    }
                }).create().show()
            }
        }

        requestQueryContentInfo()
    }

    // Content must load before the comments: `requestQueryCommentsAllList` is called from the
    // success callback, so it always uses the id of the refreshed object.
    private fun requestQueryContentInfo() {
        requester(this)
                .querySubjectContentInfo(contentInfo.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(o: ContentInfo) {
                        // The response wraps the real content in its own `contentInfo` field, and
                        // that inner object becomes the shared state.
                        contentInfo = o.contentInfo
                        // Sends the updated object over the bus so other screens can refresh their
                        // copy of this content.
                        postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)

                        // True only when `imageTextInfo` is non-null and has at least one element.
                        // That first element's `desc` is the HTML body that `refresh` loads.
                        val isNotEmpty = o.contentInfo.imageTextInfo
                                ?.firstOrNull()
                                ?.let { true } ?: false
                        // With no body, neither the study countdown nor a header rebind happens.
                        // The comment request below still runs.
                        if (isNotEmpty) {
                            intervalCountdown()
                            textImageContentAdapter.set()
                        }

                        requestQueryCommentsAllList()
                    }
                }.ui(ReqUi().toast2().fadeInArr(layRefresh, layComments)))
    }

    // A null `targetId` creates a top-level comment on the content; any other value creates a
    // reply to the comment with that id.
    fun requestCreateComments(text: String?, pic: String?, targetId: Long?) {
        if (targetId == null) {
            requester(this)
                    .createComments(contentInfo.id, text ?: "", pic ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                        override fun onSuccess(o: CommentsInfo) {
                            // The create response gives only the new id, so the row is built
                            // locally from the submitted text, image and current user.
                            val comment = CommentsInfo()
                            comment.id = o.commentId
                            comment.image = pic
                            comment.content = text
                            // Stored in seconds because the list formats `commentTime` with
                            // `secondsDayTimeInfo`, the same as server timestamps.
                            comment.commentTime = System.currentTimeMillis() / 1000
                            comment.userObj = App.get().currentUser

                            // Only the recent list gets the new row. Its heading count grows by
                            // one (from 0 it also becomes visible), and the header's comment count
                            // is bumped and redrawn.
                            commentsRecentAdapter.addFirst(comment)
                            commentsRecentTipAdapter.add()
                            ++contentInfo.commentNum
                            textImageContentAdapter.set()
                        }
                    }.ui(ReqUi().sneaker(this, "正在评论", "已评论")))
        } else {
            requester(this)
                    .createSubComments(1, targetId, text ?: "", pic ?: "")
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                        override fun onSuccess(o: ReplyInfo) {
                            // Calling with the id alone adds 1 to that comment's `replyNum` in
                            // whichever list holds it; a list without that id is left unchanged.
                            commentsHotAdapter.notifyInfo(targetId)
                            commentsRecentAdapter.notifyInfo(targetId)
                        }
                    }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
        }
    }

    // Hot comments and the first page of recent comments are requested in parallel and applied
    // together, so the two lists never show results from different refreshes.
    private fun requestQueryCommentsAllList() {
        val hotObservable = requester(this).queryCommentsHotList(contentInfo.id)
                .requestSchedulers()
                .attach(this)

        val recentObservable = requester(this).queryCommentsList(0, Candy.FETCH_SIZE, contentInfo.id)
                .requestSchedulers()
                .attach(this)

        // The function runs only after both requests have emitted. It updates the lists only if
        // both response codes pass. The empty string is just a value for zip to emit. The result
        // is dropped, and an error ends the pull indicator.
        Observable.zip(hotObservable, recentObservable, BiFunction<CommentsInfo, CommentsInfo, String> { commentsHotListObj, commentsListObj ->
            if (Candy.assertRespCode(commentsHotListObj) && Candy.assertRespCode(commentsListObj)) {
                // `extraReal()` holds the actual payload, which is cast to `CommentsInfo` for its
                // `count` and `commentList`.
                val hotWrapper = commentsHotListObj.extraReal() as CommentsInfo
                commentsHotTipAdapter.set(hotWrapper.count, "hot")
                commentsHotAdapter.set(hotWrapper.commentList)

                val listWrapper = commentsListObj.extraReal() as CommentsInfo
                commentsRecentTipAdapter.set(listWrapper.count, "recent")
                commentsRecentAdapter.set(listWrapper.commentList)
                // Compares the loaded total with the size of this page to decide whether more
                // pages exist; the result gates the scroll listener.
                fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, listWrapper.commentList.size)
            }
            // Ends the pull indicator whether or not the code checks pass. If one fails, the
            // lists keep their old data.
            layRefresh.takeIf { it.isRefreshing }?.refreshComplete()
            ""
        }).subscribe({}, { layRefresh.takeIf { it.isRefreshing }?.refreshComplete() })
    }

    // Loads one page of recent comments starting at `currentIndex`. Offset 0 replaces the list,
    // and any other offset appends to it.
    private fun requestQueryCommentsRecentlyList() {
        // Shows the footer's loading state; its content is hidden for a first-page load, where the
        // footer would otherwise appear under an empty list.
        loadMoreAdapter.refresh(true)
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)

        requester(this).queryCommentsList(currentIndex, Candy.FETCH_SIZE, contentInfo.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                    override fun onSuccess(o: CommentsInfo) {
                        // Offset 0 replaces the list; any other offset appends, so a page that
                        // returns no rows leaves the list unchanged.
                        if (currentIndex == 0) {
                            commentsRecentAdapter.set(o.commentList)
                        } else {
                            commentsRecentAdapter.add(o.commentList)
                        }
                        fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, o.commentList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))

    }

    // Reacts to two bus events: a finished WeChat share and a comment changed on another screen,
    // such as the reply list.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when(event.act) {
            Bus.WX_SHARE_CALLBACK -> {
                // The share is counted only when this screen made it and the event object equals 0.
                if (wxSharePending && event.obj == 0) {
                    requestShareContent()
                }
                // Cleared on every WeChat callback, whatever its result, so a later unrelated
                // callback cannot count this share again.
                wxSharePending = false
            }
            Bus.COMMENTS_INFO_CHANGED -> {
                // The same comment can appear in both the hot and the recent list, so both
                // adapters are updated; an adapter that lacks the id ignores it.
                val c = event.obj as CommentsInfo
                commentsRecentAdapter.notifyInfo(c.id, c.replyNum, c.praiseNum, c.isPraise)
                commentsHotAdapter.notifyInfo(c.id, c.replyNum, c.praiseNum, c.isPraise)
            }
        }
    }

    // Reports a completed share to the server, then raises the local share count and updates the
    // header label without rebinding the row.
    fun requestShareContent() {
        requester(this)
                .shareContent(contentInfo.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        Candy.sneaker(this@CommunityTextImageActivity, "分享完成", R.mipmap.sneaker_success)
                        contentInfo.shareNum += 1L
                        vShareCount?.text = contentInfo.shareNum.toString()
                    }
                })
    }

    // Only `onComplete` reports a share. Errors and cancels are just logged.
    private val qqShareListener = object : IUiListener {
        override fun onComplete(response: Any?) {
            logd("qqShareListener onComplete")
            // The QQ callback can arrive after the screen has gone, and then no request is made.
            if (this@CommunityTextImageActivity.isActivityAlive()) {
                requestShareContent()
            }
        }

        override fun onError(error: UiError?) {
            logd("qqShareListener onError $error")
        }

        override fun onCancel() {
            logd("qqShareListener onCancel")
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result to the QQ SDK first, so its listener gets the share outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // QQ SDK request code and share result codes
        if (requestCode == 10100) {
            if (resultCode == 10103
                    || resultCode == 10104
                    || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener)
            }
        }
    }

    // Shows the one-minute reading hint only until the user has acknowledged it once.
    private fun remindTrainingTipFirstTime() {
        val hasRemind = spReadBoolean("training", "txtImageRemind", false)
        if (!hasRemind) {
            // The dialog cannot be cancelled, so the flag is written only when the button is
            // tapped; leaving the screen any other way shows the hint again next time.
            AlertDialog.Builder(this)
                    .setMessage("观看文章一分钟，表示已经学习了这篇文章。")
                    .setCancelable(false)
                    .setPositiveButton("知道了") { d, _ ->
                        d.dismiss()
                        spWrite("training", "txtImageRemind", true)
                    }.create().show()
        }
    }

    private fun intervalCountdown() {
        // Content whose `isStudy` is 2 has already been recorded, so no timer is started.
        if (contentInfo.isStudy != 2) {
            // Each tick decrements the shared counter. Every successful content query with a body
            // calls this again, so several intervals may decrement the same counter.
            asyncInterval(1, 1, Runnable {
                --countdown
                if (countdown == 0) {
                    requestStudyContent()
                }
            })
        }
    }

    private fun requestStudyContent() {
        // Checked again because the state may have changed while the countdown ran.
        if (contentInfo.isStudy != 2) {
            requester(this)
                    .studyContent(contentInfo.id)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            // Setting 2 stops later calls from sending the request again. The
                            // header label is changed in place, and the change is posted to other
                            // screens.
                            contentInfo.isStudy = 2
                            vState?.text = "已学习"
                            vState?.setBackgroundResource(R.drawable.b_yellow_ffb100_round_4_shape)
                            postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)
                        }
                    })
        }
    }

    override fun onResume() {
        super.onResume()
        // `vWeb` is null until the header row has been created, so these calls may do nothing.
        vWeb?.onResume()
        vWeb?.resumeTimers()
    }

    override fun onPause() {
        super.onPause()
        vWeb?.onPause()
        vWeb?.pauseTimers()
    }

    override fun onDestroy() {
        // Clears the page and history, removes the WebView from its container and destroys it
        // before the activity's own teardown.
        vWeb?.also { w ->
            w.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            w.clearHistory()

            layWebContainer?.removeView(vWeb)
            w.destroy()
        }
        super.onDestroy()
    }

    // Single header row. `set()` only notifies, because the holder reads every value from the
    // activity's current `contentInfo` when it binds.
    inner class TextImageContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = SingleLayoutHelper()

        fun set() {
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always one row, even before the server content arrives; it then shows the data from the
         * intent.
         */
        override fun getItemCount(): Int = 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vTitle1: TextView = itemView.findViewById(R.id.vTitle1)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vSeeCount: TextView = itemView.findViewById(R.id.vSeeCount)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)

            /**
             * Builds the WebView in code with the application context and stores it, its
             * container, the state label and the share label in activity fields. Each new header
             * holder replaces those references.
             */
            init {
                layWebContainer = itemView.findViewById(R.id.layWebContainer)
                if (layWebContainer != null) {
                    val lpWeb = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
                    vWeb = WebView(this@CommunityTextImageActivity.applicationContext).apply {
                        layoutParams = lpWeb
                        overScrollMode = View.OVER_SCROLL_NEVER
                        setFadingEdgeLength(0)
                    }
                    layWebContainer!!.addView(vWeb)
                }
                vState = itemView.findViewById(R.id.vState)
                vShareCount = itemView.findViewById(R.id.vShareCount)
                // The share dialog returns a string index; each branch builds the same link,
                // title, description and image from the current `contentInfo`.
                vShareCount?.setOnClickListener { v ->
                    ShareDialog.Builder(this@CommunityTextImageActivity)
                            .setCallback(object : ShareDialog.Callback {
                                override fun onClick(dialog: Dialog, index: String?) {
                                    dialog.dismiss()

                                    val url = Linker.communityTextImage(contentInfo.id)
                                    // A full-width space is used in place of a missing title or
                                    // description, so the share text is never null.
                                    val title = contentInfo.title ?: "　"
                                    val content = Candy.simpleText(contentInfo.desc, 50) ?: "　"
                                    // Falls back to the app logo link when the content has no
                                    // image.
                                    val image = contentInfo.image ?: Linker.shareAppLogo

                                    // Only the two WeChat targets set the pending flag; the QQ
                                    // share reports back through `qqShareListener` instead.
                                    wxSharePending = index == "wechat" || index == "wechat_circle"
                                    when (index) {
                                        "wechat" -> {
                                            ShareHelper.wechat(this@CommunityTextImageActivity, url, title, content, image)
                                        }
                                        "wechat_circle" -> {
                                            ShareHelper.wechatCircle(this@CommunityTextImageActivity, url, title, content, image)
                                        }
                                        "qq" -> {
                                            ShareHelper.qq(this@CommunityTextImageActivity, url, title, content, image, qqShareListener)
                                        }
                                    }
                                }
                            }).create().show()
                }
                // Toggles the like on the content: when already liked it sends 2 and then clears
                // the flag, otherwise it sends 1 and sets it. The icon and count change only after
                // the request succeeds.
                vPraiseCount.setOnClickListener { v ->
                    if (contentInfo.isPraise == true) {
                        requester(this@ViewHolder)
                                .praiseContent(contentInfo.id, 2)
                                .requestSchedulers()
                                .attach(itemView)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        contentInfo.isPraise = false
                                        val d = compatGetDrawable(R.mipmap.community_praise_normal)
                                        vPraiseCount.setCompoundDrawables(d, null, null, null)
                                        contentInfo.praiseNum += -1
                                        vPraiseCount.text = contentInfo.praiseNum.toString()
                                    }
                                }.ui(ReqUi().sneaker(this@CommunityTextImageActivity, "正在取消点赞", "已取消")))
                    } else {
                        requester(this@ViewHolder)
                                .praiseContent(contentInfo.id, 1)
                                .requestSchedulers()
                                .attach(itemView)
                                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                    override fun onSuccess(o: EmptyEntity) {
                                        contentInfo.isPraise = true
                                        val d = compatGetDrawable(R.mipmap.community_praise_pressed)
                                        vPraiseCount.setCompoundDrawables(d, null, null, null)
                                        contentInfo.praiseNum += 1
                                        vPraiseCount.text = contentInfo.praiseNum.toString()
                                    }
                                }.ui(ReqUi().sneaker(this@CommunityTextImageActivity, "正在点赞", "已点赞")))
                    }
                }
            }

            /**
             * Binds every header field from `contentInfo` and reloads the WebView with the article
             * HTML each time the row is bound.
             */
            fun refresh() {
                vTitle1.text = contentInfo.title
                // `createTime` is in seconds and is formatted as a year-month-day date.
                vTime.text = "上传时间 ${contentInfo.createTime.secondsDayTimeInfo("yyyy-MM-dd")}"
                vSeeCount.text = contentInfo.seeNum.toString()
                vPraiseCount.text = contentInfo.praiseNum.toString()
                vCommentsCount.text = contentInfo.commentNum.toString()
                vShareCount?.text = contentInfo.shareNum.toString()

                val drawable = compatGetDrawable(
                        if (contentInfo.isPraise == true) {
                            R.mipmap.community_praise_pressed
                        } else {
                            R.mipmap.community_praise_normal
                        })
                vPraiseCount.setCompoundDrawables(drawable, null, null, null)

                // Value 1 and value 2 each show a labelled badge; any other value hides the badge
                // but keeps its space.
                when (contentInfo.isStudy) {
                    1 -> {
                        vState?.text = "学习中"
                        vState?.setBackgroundResource(R.drawable.b_green_round_4_shape)
                        vState?.visibility = View.VISIBLE
                    }
                    2 -> {
                        vState?.text = "已学习"
                        vState?.setBackgroundResource(R.drawable.b_yellow_ffb100_round_4_shape)
                        vState?.visibility = View.VISIBLE
                    }
                    else -> vState?.visibility = View.INVISIBLE
                }

                // An empty or missing body yields a page with an empty body.
                val src = contentInfo.imageTextInfo?.firstOrNull()?.desc ?: ""
                // The style makes every image block-level at full width and disables text
                // selection, so images in the body fit the screen width.
                val html = "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<meta charset=\"UTF-8\">" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">" +
                        "<title></title>" +
                        "<style>img{display: block;width: 100% !important;}html{-webkit-user-select: none}</style>" +
                        "</head>" +
                        "<body>" +
                        src +
                        "</body>" +
                        "<html>"
                // Relies on the init block having created `vWeb`, which happens only when the
                // layout contains `layWebContainer`.
                vWeb!!.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        }
    }

    // Sticky heading row for a comment list. It shows no row while its count is 0, so setting the
    // count also shows or hides the heading.
    inner class CommentsTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = StickyLayoutHelper()

        private var commentCount = 0L
        private var type: String? = null

        /**
         * Stores the heading type and total together; both hot and recent headings use this after
         * each full comments load.
         */
        fun set(count: Long, typeValue: String) {
            this.type = typeValue
            this.commentCount = count
            notifyDataSetChanged()
        }

        /**
         * Adds to the shown total without reloading, for example from 5 to 6 after a local comment
         * is posted.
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

        /**
         * Example: `set(0, "hot")` gives 0 rows, and `add()` then gives 1 row showing a count of
         * 1.
         */
        override fun getItemCount(): Int = if (commentCount == 0L) 0 else 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vCommentsTip: TextView = itemView.findViewById(R.id.vCommentsTip)

            fun refresh() {
                // An unknown type shows an empty heading.
                when (type) {
                    "hot" -> vCommentsTip.text = "热门评论($commentCount)"
                    "recent" -> vCommentsTip.text = "最新评论($commentCount)"
                    else -> vCommentsTip.text = ""
                }
            }
        }
    }

    // Linear list of comments used for both the hot and the recent section; every change goes
    // through one of the methods below so the matching notify call follows each change to
    // `dataList`.
    inner class CommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        private val dataList = arrayListOf<CommentsInfo>()

        /**
         * Copies the source list, so later changes to the source do not reach the adapter.
         */
        fun set(sourceList: List<CommentsInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Inserts at the top with a single-item notification, so rows already shown keep their
         * holders.
         */
        fun addFirst(source: CommentsInfo) {
            dataList.add(0, source)
            notifyItemInserted(0)
        }

        /**
         * Notifies only the appended range; for example, 20 existing plus 10 new notifies
         * positions 20 to 29.
         */
        fun add(sourceList: List<CommentsInfo>) {
            val start = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(start, sourceList.size)
        }

        /**
         * Finds the first comment with the id and updates it in place. A null `replyNum` means one
         * reply was just posted, so 3 becomes 4; a given value overwrites it, and the praise
         * fields change only when given.
         */
        fun notifyInfo(sourceId: Long, replyNum: Int? = null, praiseNum: Int? = null, isPraise: Boolean? = null) {
            dataList.firstOrNull { sourceId == it.id }?.also { c ->
                val idx = dataList.indexOf(c)
                if (idx >= 0) {
                    if (replyNum == null) {
                        c.replyNum += 1
                    } else {
                        c.replyNum = replyNum
                    }
                    if (praiseNum != null) {
                        c.praiseNum = praiseNum
                    }
                    if (isPraise != null) {
                        c.isPraise = isPraise
                    }
                    notifyItemChanged(idx)
                }
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * `c` and `pos` are set on each bind, and the click listeners read `c` when clicked, so
         * they always act on the comment currently bound to this recycled holder.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            lateinit var c: CommentsInfo
            var pos: Int = -1

            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vCommentsImage: ImageView = itemView.findViewById(R.id.vCommentsImage)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vCommentsText: TextView = itemView.findViewById(R.id.vCommentsText)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            init {
                // Opens a profile only for a logged-in viewer and only for authors whose user type
                // is guide; an author with `isDishonesty` equal to 1 gets a notice dialog instead.
                vAvatar.setOnClickListener { v ->
                    if (v.isLogined()) {
                        c.userObj?.also { u ->
                            if (GuideInfo.USER_TYPE_GUIDE == u.userType) {
                                if (u.isDishonesty != 1) {
                                    vAvatar.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to u.userId))
                                } else {
                                    AlertDialog.Builder(vAvatar.context)
                                            .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                            .setPositiveButton("好的") { dialog, _ ->
                                                dialog.dismiss()
                                            }.create().show()
                                }
                            }
                        }
                    }
                }
                // Passes the comment to the reply list as JSON.
                vCommentsCount.setOnClickListener { v ->
                    vCommentsCount.startActivity(CommunityReplyListActivity::class.java, mapOf("commentsInfo" to vCommentsCount.toJson(c)))
                }
                // Tapping the row opens the input with this comment as target, so the submit takes
                // the reply branch of `requestCreateComments`.
                itemView.setOnClickListener { v ->
                    if (v.isLogined()) {
                        CommentsInputDialog.Builder(this@CommunityTextImageActivity)
                                .setTargetId(c.id, c.userObj?.displayName())
                                .setListener(object : OnInputSubmitClickListener {
                                    override fun onInputSubmitClick(dialog: Dialog,
                                                                    content: String?,
                                                                    image: String?,
                                                                    targetId: Long?,
                                                                    displayName: String?) {
                                        dialog.dismiss()
                                        requestCreateComments(content, image, targetId)
                                    }
                                }).create().show()
                    }
                }
                // Same toggle as the content like: liked sends 2 and unlikes, otherwise sends 1;
                // the local flag, icon and count change only on success, and only for a logged-in
                // user.
                vPraiseCount.setOnClickListener { v ->
                    if (this@CommunityTextImageActivity.isLogined()) {
                        if (c.isPraise == true) {
                            requester(this@ViewHolder)
                                    .praiseComments(c.id, 2)
                                    .requestSchedulers()
                                    .attach(itemView)
                                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                        override fun onSuccess(o: EmptyEntity) {
                                            c.isPraise = false
                                            val d = compatGetDrawable(R.mipmap.community_praise_normal)
                                            vPraiseCount.setCompoundDrawables(d, null, null, null)
                                            c.praiseNum += -1
                                            vPraiseCount.text = c.praiseNum.toString()
                                        }
                                    }.ui(ReqUi().sneaker(this@CommunityTextImageActivity, "正在取消点赞", "已取消")))
                        } else {
                            requester(this@ViewHolder)
                                    .praiseComments(c.id, 1)
                                    .requestSchedulers()
                                    .attach(itemView)
                                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                        override fun onSuccess(o: EmptyEntity) {
                                            c.isPraise = true
                                            val d = compatGetDrawable(R.mipmap.community_praise_pressed)
                                            vPraiseCount.setCompoundDrawables(d, null, null, null)
                                            c.praiseNum += 1
                                            vPraiseCount.text = c.praiseNum.toString()
                                        }
                                    }.ui(ReqUi().sneaker(this@CommunityTextImageActivity, "正在点赞", "已点赞")))
                        }
                    }
                }
            }

            /**
             * Binds one comment. The avatar and name are set only when the comment has a user.
             */
            fun refresh(commentsInfo: CommentsInfo, position: Int) {
                c = commentsInfo
                pos = position

                c.userObj?.also { user ->
                    user.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = user.displayName()
                }
                vTime.text = c.commentTime.secondsDayTimeInfo("comments")
                vCommentsText.text = c.content
                vCommentsText.visibility = if (c.content.isNullOrEmpty()) View.GONE else View.VISIBLE

                // The `image` field holds an emoticon name resolved to a local resource; a name
                // with no match gives `EMOT_EMPTY`, which hides the image view.
                val iconId = EmoticonConverter.obtainResIdByName(c.image)
                if (iconId == EmoticonConverter.EMOT_EMPTY) {
                    vCommentsImage.visibility = View.GONE
                } else {
                    vCommentsImage.visibility = View.VISIBLE
                    vCommentsImage.setImageResource(iconId)
                }
                vPraiseCount.text = c.praiseNum.toString()

                val drawable = compatGetDrawable(
                        if (c.isPraise == true) {
                            R.mipmap.community_praise_pressed
                        } else {
                            R.mipmap.community_praise_normal
                        })
                vPraiseCount.setCompoundDrawables(drawable, null, null, null)
                // The reply link is hidden when there are no replies, and a reply posted from this
                // screen makes it appear through `notifyInfo`.
                vCommentsCount.text = "共${c.replyNum}条回复>>"
                vCommentsCount.visibility = if (c.replyNum == 0) View.GONE else View.VISIBLE
            }
        }
    }

}
