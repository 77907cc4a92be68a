/*
 * Displays one content item whose video plays at the top under a custom controller, with a vlayout
 * RecyclerView below holding a header, an optional episode strip and course list, and hot and
 * recent comment sections. onCreate reads the item from intent extras, builds the player and
 * starts a chain: requestQueryContentInfo, then requestQueryContentList, then
 * requestQueryCommentsAllList, each started from the previous one's success. Pull-to-refresh
 * reruns the same chain. The inner adapters read the activity's contentInfo, cIdx and dataList
 * fields directly and only update after their set or notify methods are called. The playback
 * position is saved per video id on pause and restored once when the player is prepared.
 */
package com.android.travelorange.business.community

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.alibaba.android.vlayout.layout.StickyLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.anim
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadInt
import com.android.travelorange.spWrite
import com.android.travelorange.toast
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommentsInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.ReplyInfo
import com.android.travelorange.baiduvideoplayer.FullScreenUtils
import com.android.travelorange.baiduvideoplayer.widget.BDCloudVideoView
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.baidu.cloud.media.player.IMediaPlayer
import com.garbelor.guide.question.R
import com.tencent.tauth.Tencent

import io.reactivex.functions.BiFunction

import java.util.ArrayList

import kotlinx.android.synthetic.main.community_video_activity.*

class CommunityVideoActivity : BaseActivity(),
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener,
        BDCloudVideoView.OnPlayerStateListener {

    // Set only when onPause stopped a video that was playing, so onResume restarts that video and
    // never one the user had paused.
    private var isPausedByOnPause = false
    // Written by the full-screen click handler, the back button and onBackPressed, and read later
    // by the delayed hide task in tryToDelayHideMediaController.
    @Volatile private var isFullScreen: Boolean = false
    // Starts true because the controller and title bar are visible when the screen opens; only
    // animSwitchMediaController flips it.
    private var isControllerDisplaying: Boolean = true

    // Parsed from the "cIdx" extra and handed, together with the content list, to layNum.set in
    // HorizontalNumAdapter.
    var cIdx: Int = 0
    // When true, the list leaves out both list tips, the horizontal strip and the detail list, and
    // requestQueryContentList does not fill those adapters.
    private var simple: Boolean = false
    // First set from the intent JSON, then replaced by the server copy in requestQueryContentInfo.
    // The adapters read this field at bind time, so after it changes they only show the new values
    // once they are rebound, for example through contentHeaderAdapter.set().
    lateinit var contentInfo: ContentInfo

    // Each adapter is created once here. onCreate picks which of them go into the vlayout list,
    // and their order in that list is their order on screen.
    val contentHeaderAdapter = ContentHeaderAdapter()
    private val contentDetailAdapter = ContentDetailAdapter()
    val horizontalNumAdapter = HorizontalNumAdapter()
    private val commentsHotTipAdapter = CommentsTipAdapter()
    private val commentsHotAdapter = CommentsAdapter()
    private val commentsRecentTipAdapter = CommentsTipAdapter()
    private val commentsRecentAdapter = CommentsAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Given to the Tencent result handlers in onActivityResult.
    val qqShareListener = QqShareListener(this)

    // Built in onCreate after the app key has been set. The lifecycle callbacks and the player
    // listeners below all use it.
    private lateinit var mVV: BDCloudVideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(Color.TRANSPARENT)
        super.onCreate(savedInstanceState)
        // Every extra arrives as a string. "cIdx" must hold a decimal integer, otherwise toInt
        // throws and the activity does not open.
        cIdx = intent.getStringExtra("cIdx").toInt()
        // A missing or empty "simple" extra means false. Otherwise Kotlin's toBoolean gives true
        // only for "true", ignoring case, so "yes" or "1" give false.
        simple = if (intent.getStringExtra("simple").isNullOrEmpty()) false else intent.getStringExtra("simple").toBoolean()
        // This intent copy is used right away for the first UI fill and for the id that the server
        // request needs.
        contentInfo = fromJson(this, intent.getStringExtra("contentInfo"), ContentInfo::class.java)

        // Keeps the display awake for as long as this window is shown, so playback is not
        // interrupted by screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFormat(PixelFormat.TRANSLUCENT)
        setContentView(R.layout.community_video_activity)

        val vStatusBarPlaceholder = findViewById<View>(R.id.vStatusBarPlaceholder)
        // The placeholder takes the status bar height only when the status bar is translucent on
        // KitKat or later, which pushes the content below it; otherwise it takes no space.
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            vStatusBarPlaceholder.layoutParams.height = Candy.getStatusBarHeight()
        } else {
            vStatusBarPlaceholder.layoutParams.height = 0
        }

        // Tapping the video area toggles the controller and title bar through
        // animSwitchMediaController.
        vPlayerHolder.setOnClickListener { animSwitchMediaController() }
        // In full screen, the back button returns to portrait instead of leaving. These steps undo
        // the full-screen handler below and match onBackPressed, so all three must change
        // together.
        vBack.setOnClickListener {
            if (isFullScreen) {
                this@CommunityVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                layPortrait.visibility = View.VISIBLE
                layMedia.useRatio = true
                isFullScreen = false
                vMediaController.fullScreenMode(false)
                FullScreenUtils.showHideBar(this@CommunityVideoActivity)
            } else {
                onBackPressed()
            }
        }
        // Slides the description panel out and leaves it INVISIBLE, so it keeps its layout space.
        vDescClose.setOnClickListener { layDesc.anim(R.anim.slide_out_bottom, View.INVISIBLE) }

        // With a count of 0, CommentsTipAdapter.getItemCount returns 0, so the hot and recent
        // headers stay hidden until requestQueryCommentsAllList supplies real counts.
        commentsHotTipAdapter.set(0, "hot")
        commentsRecentTipAdapter.set(0, "recent")
        // The list tips are given count 1 only so that getItemCount yields one row; the "listTip1"
        // and "listTip2" labels do not show the count.
        if (!simple) {
            val communityListTip1Adapter = CommentsTipAdapter()
            communityListTip1Adapter.set(1, "listTip1")
            val communityListTip2Adapter = CommentsTipAdapter()
            communityListTip2Adapter.set(1, "listTip2")
            // The position of each adapter in this list is its vertical position on screen, for
            // example the hot comments tip always sits directly above the hot comments.
            vRecycler.initialAdapter(listOf(
                    contentHeaderAdapter,
                    communityListTip1Adapter,
                    horizontalNumAdapter,
                    communityListTip2Adapter,
                    contentDetailAdapter,
                    commentsHotTipAdapter,
                    commentsHotAdapter,
                    commentsRecentTipAdapter,
                    commentsRecentAdapter,
                    loadMoreAdapter))
        } else {
            vRecycler.initialAdapter(listOf(
                    contentHeaderAdapter,
                    commentsHotTipAdapter,
                    commentsHotAdapter,
                    commentsRecentTipAdapter,
                    commentsRecentAdapter,
                    loadMoreAdapter))
        }

        // Pull-to-refresh restarts the whole chain from the content query, so the header, lists
        // and comments are all reloaded.
        layRefresh.initialPullEvent(Runnable { requestQueryContentInfo(contentInfo.id) }, vRecycler)

        // Going full screen forces landscape, hides the portrait section, turns off layMedia's
        // ratio sizing, and schedules the controls to hide after the default 5000 ms. A second tap
        // while already full screen does nothing.
        vMediaController.setOnFullScreenClickListener {
            if (!isFullScreen) {
                this@CommunityVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                layPortrait.visibility = View.GONE
                layMedia.useRatio = false
                isFullScreen = true
                vMediaController.fullScreenMode(true)
                tryToDelayHideMediaController()
            }
        }

        // The player's app key is read from the manifest meta-data and must be set before
        // BDCloudVideoView is constructed below. If the manifest has no meta-data block, metaData
        // is null and this line throws.
        val appInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        BDCloudVideoView.setAK(appInfo.metaData.getString("BAIDU_CLOUD_APPKEY").apply {
            logd(this@CommunityVideoActivity, "BDCloudVideoView ak loaded")
        })

        // The player view is built in code and added to vPlayerHolder, and the controller is bound
        // to it so its buttons drive this player.
        mVV = BDCloudVideoView(this@CommunityVideoActivity)
        mVV.setVideoScalingMode(1)
        vPlayerHolder.addView(mVV)
        vMediaController.setMediaPlayerControl(mVV)
        mVV.setLogEnabled(false) // 设置是否开启debug
        // The activity itself is registered for every player event, and the overrides below handle
        // them.
        mVV.setOnPreparedListener(this)
        mVV.setOnCompletionListener(this)
        mVV.setOnErrorListener(this)
        mVV.setOnInfoListener(this)
        mVV.setOnBufferingUpdateListener(this)
        mVV.setOnPlayerStateListener(this)

        // The first fill uses the intent copy and passes false, so nothing plays yet. Playback
        // starts only when requestQueryContentInfo calls this again with the default true.
        initUIByVideoContentInfo(false)
        vToComments.setOnClickListener(ToCommentsClickListener(this))

        // Starts the chain of content, list and comment requests.
        requestQueryContentInfo(contentInfo.id)
    }

    // Fills the title, description and cover from contentInfo. When resetVideo is true it plays
    // the first videoInfo entry, and it shows an error sneaker if that list is null or empty or
    // its url is blank. It ends by rebinding the header so the counts and study badge follow
    // contentInfo.
    fun initUIByVideoContentInfo(resetVideo: Boolean = true) {
        contentInfo.image.asImageInto(vMediaCover)
        vTitleText.text = contentInfo.title
        vDescTitle.text = contentInfo.title
        // A null or empty description is replaced by fixed placeholder text, and the header row
        // does the same.
        vDescText.text = if (contentInfo.desc.isNullOrEmpty()) "暂无简介" else contentInfo.desc
        contentInfo.image.asImageInto(vMediaCover, GlideOptions.CenterCrop, android.R.color.transparent)
        if (resetVideo) {
            // The elvis branch handles a null or empty videoInfo list, where firstOrNull yields
            // null; a present entry with an empty url is handled by the inner else.
            contentInfo.videoInfo?.firstOrNull()?.let { videoInfo ->
                if (!videoInfo.url.isNullOrEmpty()) {
                    mVV.setVideoPath(videoInfo.url!!) // 设置视频源
                    mVV.start()
                } else {
                    Candy.sneakerError(this, "尚未设置视频播放链接地址")
                }
            } ?: Candy.sneakerError(this, "尚未设置视频播放链接地址")
        }
        contentHeaderAdapter.set()
    }

    // On success, the server copy replaces contentInfo and is broadcast as CONTENT_LIST_REFRESH,
    // which handleBusEventImpl below uses to update the matching detail row. The UI is then
    // refilled with playback, and the list request follows. Failures are shown as a toast through
    // ReqUi().toast().
    fun requestQueryContentInfo(contentInfoId: Long) {
        requester().querySubjectContentInfo(contentInfoId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(o: ContentInfo) {
                        // The response wraps the item, so the new value is taken from its
                        // contentInfo field and not from o itself.
                        contentInfo = o.contentInfo
                        postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)
                        initUIByVideoContentInfo()
                        requestQueryContentList()
                    }
                }.ui(ReqUi().toast()))
    }

    // Requires a numeric "themeId" extra, or toLong throws. ReqUi().pull(layRefresh) ties the pull
    // indicator to this request. A successful response goes on to the comments request.
    private fun requestQueryContentList() {
        val themeId: Long = intent.getStringExtra("themeId").toLong()
        requester().querySubjectContentList(0, 0, themeId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(o: ContentInfo) {
                        // In simple mode the strip and detail adapters are not in the list, so
                        // they are left unfilled.
                        if (!simple) {
                            contentDetailAdapter.set(o.contentList)
                            horizontalNumAdapter.set(o.contentList)
                        }
                        // Paging state is reset before the first comments page is loaded again, so
                        // a refresh starts from the beginning.
                        fetchOver = false
                        currentIndex = 0
                        requestQueryCommentsAllList()
                    }
                }.ui(ReqUi().pull(layRefresh)))

        // The fade-in of the list and the comment bar is queued as soon as the request is sent,
        // without waiting for its result.
        asyncTask(Runnable {
            layRefresh.anim(R.anim.fade_in, View.VISIBLE)
            layComments.anim(R.anim.fade_in, View.VISIBLE)
        })
    }

    // fetchOver holds what loadMoreAdapter.hideRefreshing reported for the last loaded page. Both
    // fields are reset by requestQueryContentList before each reload.
    private var fetchOver: Boolean = false
    private var currentIndex: Int = 0
    // zipWith waits until both the hot list and the first recent page (offset 0, Candy.FETCH_SIZE
    // items) have arrived, then runs the combiner once. Both sections are filled only if both
    // response codes pass. The empty-string result and any error are handed to
    // RequestQueryCommentsAllList2 and RequestQueryCommentsAllList3.
    private fun requestQueryCommentsAllList() {
        requester().queryCommentsHotList(contentInfo.id)
                .requestSchedulers()
                .attach(this)
                .zipWith(requester().queryCommentsList(0, Candy.FETCH_SIZE, contentInfo.id)
                        .requestSchedulers()
                        .attach(this),
                        BiFunction<CommentsInfo, CommentsInfo, String> { commentsHotListObj, commentsListObj ->
                            if (Candy.assertRespCode(commentsHotListObj) && Candy.assertRespCode(commentsListObj)) {
                                (commentsHotListObj.extraReal() as CommentsInfo).apply {
                                    // The tip shows the server's total count, which can be larger
                                    // than the list shown. A count of 0 hides the tip row.
                                    commentsHotTipAdapter.set(count, "hot")
                                    commentsHotAdapter.set(commentList)
                                }
                                (commentsListObj.extraReal() as CommentsInfo).apply {
                                    commentsRecentTipAdapter.set(count, "recent")
                                    commentsRecentAdapter.set(commentList)
                                    // hideRefreshing receives the adapter's item count and the
                                    // size of this page, and its result decides fetchOver.
                                    fetchOver = loadMoreAdapter.hideRefreshing(commentsRecentAdapter.itemCount, this.commentList.size)
                                }
                                // This zipped request is not tied to ReqUi.pull, so the pull
                                // indicator is closed here, and only if it is still refreshing.
                                layRefresh.apply {
                                    if (this@apply.isRefreshing) refreshComplete()
                                }
                            }
                            ""
                        })
                .subscribe(RequestQueryCommentsAllList2, RequestQueryCommentsAllList3)
    }

    // A null targetId posts a top-level comment on this content; otherwise it posts a reply to
    // comment targetId. A null text or pic is sent as an empty string. Each branch shows its own
    // progress and success sneaker.
    fun requestCreateComments(text: String?, pic: String?, targetId: Long?) {
        if (targetId == null) requester().createComments(contentInfo.id, text ?: "", pic ?: "")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommentsInfo, CommentsInfo>() {
                    override fun onSuccess(o: CommentsInfo) {
                        // The new comment is built locally from the returned id and the values
                        // that were sent, and put at the top of the recent list without a refetch.
                        // commentTime is in seconds to match secondsDayTimeInfo, so for example
                        // 5,250 ms becomes 5.
                        commentsRecentAdapter.addFirst(CommentsInfo().apply {
                            id = o.commentId
                            image = pic
                            content = text
                            commentTime = System.currentTimeMillis() / 1000
                            userObj = App.get().currentUser
                        })
                        // Adds one to the recent tip count. If the count was 0, getItemCount goes
                        // from 0 to 1 and the tip appears.
                        commentsRecentTipAdapter.add()
                        // The header's comment count is updated locally, and set() rebinds the
                        // header so it shows the new number.
                        ++contentInfo.commentNum
                        contentHeaderAdapter.set()
                    }
                }.ui(ReqUi().sneaker(this, "正在评论", "已评论")))
        else requester().createSubComments(1, targetId, text
                ?: "", pic
                ?: "")
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ReplyInfo, ReplyInfo>() {
                    override fun onSuccess(o: ReplyInfo) {
                        // On reply success, the target comment's replyNum goes up by one in both
                        // lists; notifyInfo increments when no replyNum is given.
                        commentsRecentAdapter.notifyInfo(targetId)
                        commentsHotAdapter.notifyInfo(targetId)
                    }
                }.ui(ReqUi().sneaker(this, "正在回复", "已回复")))
    }

    // CONTENT_LIST_REFRESH replaces the matching row in the detail list. The match is found by
    // ContentInfo equality as that class defines it, and nothing happens when no row matches.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.CONTENT_LIST_REFRESH -> contentDetailAdapter.refresh(event.obj as ContentInfo)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses only a video that is playing, and marks it so onResume can restart it.
        if (mVV.isPlaying) {
            isPausedByOnPause = true
            mVV.pause()
        }
        loge(this@CommunityVideoActivity, "onDestroy save currentPosition ${mVV.currentPosition}")
        // The position is saved under "lastPosition#" plus the first video's id on every pause,
        // and onPrepared reads the same key. If videoInfo is null or empty, the key ends in
        // "null".
        spWrite("media", "lastPosition#${contentInfo.videoInfo?.firstOrNull()?.id}", mVV.currentPosition)
    }

    override fun onResume() {
        super.onResume()
        // Restarts only a video that this activity's onPause had paused, and clears the flag so
        // the next resume does not restart it again.
        if (isPausedByOnPause) {
            isPausedByOnPause = false
            mVV.start()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // onRestart and onStop pair enterForeground and enterBackground, so each return after a
        // stop matches one background call.
        mVV.enterForeground()
    }

    override fun onStop() {
        // enterBackground is called before super.onStop, while the activity is still fully
        // stopping.
        mVV.enterBackground()
        super.onStop()
    }

    override fun onDestroy() {
        // Playback is stopped before the player is released, and both happen before
        // super.onDestroy.
        mVV.stopPlayback()
        mVV.release()
        super.onDestroy()
    }

    // 实现IMediaPlayer.OnPreparedListener接口
    override fun onPrepared(p0: IMediaPlayer?) {
        // Restores the saved position once per save: it seeks only when the value is nonzero, then
        // resets it to 0 so a later prepare starts from the beginning unless onPause saves again.
        // The !! and first() expect a video entry, and playback only starts in
        // initUIByVideoContentInfo when one exists.
        logd(this, "onPrepared")
        val lastPosition = spReadInt("media", "lastPosition#${contentInfo.videoInfo!!.first().id}", 0)
        if (lastPosition != 0) mVV.seekTo(lastPosition)
        spWrite("media", "lastPosition#${contentInfo.videoInfo!!.first().id}", 0)
    }

    // 实现 IMediaPlayer.OnCompletionListener接口
    override fun onCompletion(p0: IMediaPlayer?) {
        // Clears the saved position so the next open starts at 0, then reports the item as
        // studied. On success it sets isStudy to 2, rebinds the header badge and broadcasts the
        // change so the detail list row updates too.
        logd(this, "onCompletion")
        toast("播放完毕")
        spWrite("media", "lastPosition#${contentInfo.videoInfo!!.first().id}", 0)
        requester().studyContent(contentInfo.id)
                .requestSchedulers()
                .attach(this@CommunityVideoActivity)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        contentInfo.isStudy = 2
                        contentHeaderAdapter.set()
                        postEvent(Bus.CONTENT_LIST_REFRESH, contentInfo)
                    }
                })
    }

    // 实现 IMediaPlayer.OnErrorListener接口
    override fun onError(p0: IMediaPlayer?, p1: Int, p2: Int): Boolean {
        // Logs both codes and shows a toast; the false return is passed back to the player.
        loge(this, "onError p1 $p1   p2 $p2  ")
        toast("视频播放遇到了问题")
        return false
    }

    // 实现 IMediaPlayer.OnInfoListener接口
    override fun onInfo(p0: IMediaPlayer?, p1: Int, p2: Int): Boolean {
        // Only logs the info codes, and false is passed back to the player.
        logd(this, "onInfo p1 $p1   p2 $p2  ")
        return false
    }

    // The first buffering update hides the cover image. The buffered percent is turned into a
    // position for the controller, for example a duration of 200,000 at 35 percent gives 70,000.
    override fun onBufferingUpdate(p0: IMediaPlayer?, percent: Int) {
        vMediaCover?.visibility = View.GONE
        vMediaController?.onTotalCacheUpdate((mVV.duration * percent / 100f).toLong())
    }

    override fun onPlayerStateChanged(nowState: BDCloudVideoView.PlayerState?) {
        logd(this@CommunityVideoActivity, "onPlayerStateChanged nowState $nowState")
        // Every player state change refreshes the controller's play and pause display.
        vMediaController?.changeState()
    }

    // Hiding slides the title bar up by its own height plus the status bar height and fades it
    // out, and slides the placeholder up by its own height. Showing moves both back to 0 and full
    // opacity. Both use DURATION_SHORT, and the flag is flipped at the end.
    private fun animSwitchMediaController() {
        if (isControllerDisplaying) {
            vMediaController.hide()
            layTitleText.animate()
                    .translationY(-vTitleText.height.toFloat() - Candy.getStatusBarHeight())
                    .alpha(0f)
                    .setDuration(Candy.DURATION_SHORT)
                    .start()
            vStatusBarPlaceholder.animate()
                    .translationY(-vStatusBarPlaceholder.height.toFloat())
                    .alpha(0f)
                    .setDuration(Candy.DURATION_SHORT)
                    .start()
            FullScreenUtils.hideHideBar(this@CommunityVideoActivity)
            isControllerDisplaying = false
        } else {
            vMediaController.show()
            vStatusBarPlaceholder.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(Candy.DURATION_SHORT)
                    .start()
            layTitleText.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(Candy.DURATION_SHORT)
                    .start()
            FullScreenUtils.showHideBar(this@CommunityVideoActivity)
            isControllerDisplaying = true
        }
    }

    // After delay ms (5000 by default), the controls are hidden only if they are still shown and
    // the screen is still full screen. Leaving full screen or hiding the controls by hand before
    // then means the task does nothing.
    private fun tryToDelayHideMediaController(delay: Long = 5000) {
        asyncTask(Runnable {
            if (isControllerDisplaying && isFullScreen) {
                animSwitchMediaController()
            }
        }, delay)
    }

    // Back in full screen returns to portrait like the vBack handler, and only leaves the activity
    // when not in full screen.
    override fun onBackPressed() {
        if (isFullScreen) {
            this@CommunityVideoActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            layPortrait.visibility = View.VISIBLE
            layMedia.useRatio = true
            isFullScreen = false
            vMediaController.fullScreenMode(false)
            FullScreenUtils.showHideBar(this@CommunityVideoActivity)
        } else {
            super.onBackPressed()
        }
    }

    // Every result is passed to Tencent.onActivityResultData with qqShareListener. For request
    // code 10100 with one of the three listed result codes, Tencent.handleResultData is also
    // called.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        if (requestCode == 10100) if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) Tencent.handleResultData(data, qqShareListener)
    }

    // A single-row section that always reads the activity's current contentInfo, so set() only
    // needs to rebind. It exposes the comment, praise and share count views so the listener
    // classes and ShareContentObserver can reach them.
    inner class ContentHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityVideoActivity

        val layoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper() = layoutHelper

        fun set() {
            notifyDataSetChanged()
        }

        /**
         * These are filled in when a ViewHolder is created, so they stay null until the header row
         * is first created, and the most recently created holder replaces them.
         */
        var vCommentsCount: TextView? = null
        var vPraiseCount: TextView? = null
        var vShareCount: TextView? = null

        /**
         * Reports a share of the current content id. ShareContentObserver receives this adapter to
         * handle the response.
         */
        fun requestShareContent() {
            requester().shareContent(contentInfo.id)
                    .requestSchedulers()
                    .attach(this@CommunityVideoActivity)
                    .subscribe(ShareContentObserver(this))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_video_list_header, parent, false))
        }

        /**
         * The position is ignored because getItemCount always returns one row.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh()
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@ContentHeaderAdapter

            private val vSeeCount: TextView = itemView.findViewById(R.id.vSeeCount)
            private val vSubtitle: TextView = itemView.findViewById(R.id.vSubtitle)
            private val vDesc: TextView = itemView.findViewById(R.id.vDesc)
            private val vDescDisplay: TextView = itemView.findViewById(R.id.vDescDisplay)
            private val vState: TextView = itemView.findViewById(R.id.vState)

            init {
                vCommentsCount = itemView.findViewById(R.id.vCommentsCount)
                vPraiseCount = itemView.findViewById(R.id.vPraiseCount)
                vShareCount = itemView.findViewById(R.id.vShareCount)

                vDescDisplay.setOnClickListener(ViewHolderClickListener1(this))
                vPraiseCount?.setOnClickListener(ViewHolderClickListener2(this, itemView))
                vShareCount?.setOnClickListener(ViewHolderClickListener3(this))
            }

            /**
             * Runs on every bind and shows the current contentInfo values: counts, description and
             * the praise icon chosen from isPraise.
             */
            fun refresh() {
                vSubtitle.text = contentInfo.title
                vDesc.text = if (contentInfo.desc.isNullOrEmpty()) "暂无简介" else contentInfo.desc
                vCommentsCount?.text = contentInfo.commentNum.toString()
                vSeeCount.text = contentInfo.seeNum.toString()
                vPraiseCount?.text = contentInfo.praiseNum.toString()
                vShareCount?.text = contentInfo.shareNum.toString()
                compatGetDrawable(if (contentInfo.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal).apply { vPraiseCount?.setCompoundDrawables(this, null, null, null) }
                // isStudy values 0, 1 and 2 each get their own label and background. Any other
                // value hides the badge but keeps its space.
                when (contentInfo.isStudy) {
                    0 -> {
                        vState.text = "未学习"
                        vState.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    1 -> {
                        vState.text = "学习中"
                        vState.setBackgroundResource(R.drawable.b_green_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    2 -> {
                        vState.text = "已学习"
                        vState.setBackgroundResource(R.drawable.b_yellow_ffb100_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    else -> vState.visibility = View.INVISIBLE
                }
            }
        }
    }

    // A single row holding a HorizontalNumLayout, which receives the whole content list together
    // with the activity's cIdx. layHorizontalNum exposes the bound layout to other code.
    inner class HorizontalNumAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityVideoActivity

        private val dataList = ArrayList<ContentInfo>()

        val layoutHelper = SingleLayoutHelper()

        override fun onCreateLayoutHelper() = layoutHelper

        /**
         * Replaces the stored list, then rebinds the one row so the layout gets the new list.
         */
        fun set(sourceList: List<ContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Stays null until the row is first bound, and then points at the layout of the last bound
         * holder.
         */
        var layHorizontalNum: HorizontalNumLayout? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.theme_detail_horizontal_num, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh()
        }

        override fun getItemCount(): Int {
            return 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@HorizontalNumAdapter

            val layNum = itemView.findViewById<HorizontalNumLayout>(R.id.layNum)

            init {
                layNum.setCb(HorizontalNumClickListener(this))
            }

            /**
             * Each bind passes the list and the current cIdx again, so after cIdx changes only a
             * rebind updates the strip.
             */
            fun refresh() {
                layNum.set(dataList, cIdx)
                layHorizontalNum = layNum
            }
        }
    }

    // One row per content item from the theme list. Rows can be replaced one at a time through
    // refresh after a CONTENT_LIST_REFRESH event.
    inner class ContentDetailAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityVideoActivity

        private val dataList = ArrayList<ContentInfo>()

        val layoutHelper = LinearLayoutHelper()

        override fun onCreateLayoutHelper() = layoutHelper

        fun set(sourceList: List<ContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Inserted rows are notified starting at the old size, for example 5 existing rows plus 3
         * new ones gives an insert at index 5 with count 3.
         */
        fun add(sourceList: List<ContentInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * indexOf returns -1 when no row is equal, and then the list and the view are left
         * unchanged.
         */
        fun refresh(contentInfo: ContentInfo) {
            dataList
                    .indexOf(contentInfo).apply {
                        if (this >= 0) {
                            dataList[this] = contentInfo
                            notifyItemChanged(this)
                        }
                    }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_detail_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@ContentDetailAdapter

            private val vContentAvatar: ImageView
            private val vCoverType: ImageView
            private val vTitle: TextView
            private val vTime: TextView
            private val vSeeCount: TextView
            private val vState: TextView

            init {
                vContentAvatar = itemView.findViewById(R.id.vContentAvatar)
                vCoverType = itemView.findViewById(R.id.vCoverType)
                vTitle = itemView.findViewById(R.id.vTitle)
                vState = itemView.findViewById(R.id.vState)
                vTime = itemView.findViewById(R.id.vTime)
                vSeeCount = itemView.findViewById(R.id.vSeeCount)

                itemView.setOnClickListener(ContentDetailClickListener(itemView, this))
            }

            var pos: Int = -1

            lateinit var ci: ContentInfo

            /**
             * Only the last row gets a 10dp bottom margin; for example in a list of 4 rows,
             * position 3 gets 10dp and positions 0 to 2 get 0.
             */
            fun refresh(contentInfo: ContentInfo, position: Int) {
                ci = contentInfo
                pos = position
                (itemView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = convertDpToPx(if (pos == dataList.size - 1) 10f else 0f)
                ci.image.asImageInto(vContentAvatar, R.drawable.b_gray_e3e3e3_round_5_shape)
                // Type values 1, 2 and 3 each show their own cover badge, and any other type
                // removes the badge.
                when (ci.type) {
                    1 -> {
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_video)
                        vCoverType.visibility = View.VISIBLE
                    }
                    2 -> {
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_txt_image)
                        vCoverType.visibility = View.VISIBLE
                    }
                    3 -> {
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_vr)
                        vCoverType.visibility = View.VISIBLE
                    }
                    else -> vCoverType.visibility = View.GONE
                }
                vTitle.text = ci.title
                // createTime is in seconds and is shown as a year-month-day date after a fixed
                // prefix.
                vTime.text = "上传时间 ${ci.createTime.secondsDayTimeInfo("yyyy-MM-dd")}"
                vSeeCount.text = "预览次数 ${ci.seeNum}"
                when (ci.isStudy) {
                    0 -> {
                        vState.text = "未学习"
                        vState.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    1 -> {
                        vState.text = "学习中"
                        vState.setBackgroundResource(R.drawable.b_green_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    2 -> {
                        vState.text = "已学习"
                        vState.setBackgroundResource(R.drawable.b_yellow_ffb100_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    else -> vState.visibility = View.INVISIBLE
                }
            }
        }
    }

    // A sticky single-row header for a section. It is used both for the comment headers, whose
    // label shows a count, and for the list tips, whose label is fixed.
    inner class CommentsTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private var type: String? = null
        private var commentCount: Long = 0
        val layoutHelper = StickyLayoutHelper()

        /**
         * Setting the type and the count together decides both the label and whether the row
         * exists.
         */
        fun set(count: Long, typeValue: String) {
            this.type = typeValue
            commentCount = count
            notifyDataSetChanged()
        }

        /**
         * Adds offset, 1 by default, to the shown count without a refetch.
         */
        fun add(offset: Long = 1) {
            commentCount += offset
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper() = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_video_tip, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as CommunityVideoActivity.CommentsTipAdapter.ViewHolder
            holder.refresh()
        }

        override fun getItemCount(): Int {
            // No row at all while the count is 0, so an empty comment section has no header.
            return if (commentCount == 0L) 0 else 1
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vTip: TextView = itemView.findViewById(R.id.vTip)

            /**
             * "hot" and "recent" show the current count, the two list tips show fixed labels, and
             * any other type shows an empty label.
             */
            fun refresh() {
                when (type) {
                    "hot" -> vTip.text = "热门评论($commentCount)"
                    "recent" -> vTip.text = "最新评论($commentCount)"
                    "listTip1" -> vTip.text = "选集"
                    "listTip2" -> vTip.text = "课程列表"
                    else -> vTip.text = ""
                }
            }
        }
    }

    // Used for both the hot and the recent sections. Each instance keeps its own list, so a change
    // made in one does not reach the other unless it is also called, as notifyInfo is for replies.
    inner class CommentsAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityVideoActivity

        private val dataList = ArrayList<CommentsInfo>()
        val layoutHelper = LinearLayoutHelper()

        fun set(sourceList: List<CommentsInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Inserting at index 0 puts new comments at the top and notifies only that row.
         */
        fun addFirst(source: CommentsInfo) {
            dataList.add(0, source)
            notifyItemInserted(0)
        }

        fun add(sourceList: List<CommentsInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Finds the first comment with the given id. A null replyNum adds one to its reply count,
         * while praiseNum and isPraise are changed only when they are passed. An id that is not in
         * this list changes nothing.
         */
        fun notifyInfo(sourceId: Long, replyNum: Int? = null, praiseNum: Int? = null, isPraise: Boolean? = null) {
            dataList.firstOrNull { sourceId == it.id }?.apply item@{
                dataList.indexOf(this).apply {
                    if (this >= 0) {
                        if (replyNum == null) ++this@item.replyNum else this@item.replyNum = replyNum
                        praiseNum?.apply { this@item.praiseNum = this }
                        isPraise?.apply { this@item.isPraise = this }
                        notifyItemChanged(this)
                    }
                }
            }
        }

        override fun onCreateLayoutHelper() = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_text_image_comments, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@CommentsAdapter

            private val vAvatar: ImageView
            private val vCommentsImage: ImageView
            private val vDisplayName: TextView
            private val vTime: TextView
            private val vCommentsText: TextView

            val vPraiseCount: TextView
            private val vCommentsCount: TextView

            init {
                vAvatar = itemView.findViewById(R.id.vAvatar)
                vCommentsImage = itemView.findViewById(R.id.vCommentsImage)
                vDisplayName = itemView.findViewById(R.id.vDisplayName)
                vTime = itemView.findViewById(R.id.vTime)
                vCommentsText = itemView.findViewById(R.id.vCommentsText)
                vCommentsCount = itemView.findViewById(R.id.vCommentsCount)
                vPraiseCount = itemView.findViewById(R.id.vPraiseCount)

                vAvatar.setOnClickListener(CommentAvatarClickListener(vAvatar, this))
                vCommentsCount.setOnClickListener(CommentCountClickListener(vCommentsCount, this))
                itemView.setOnClickListener(CommentItemClickListener(itemView, this))
                vPraiseCount.setOnClickListener(ViewHolderClickListener4(this, itemView))
            }

            var pos: Int = -1

            lateinit var c: CommentsInfo

            /**
             * The avatar and name are set only when userObj is present. commentTime is formatted
             * with the "comments" pattern.
             */
            fun refresh(commentsInfo: CommentsInfo, position: Int) {
                c = commentsInfo
                pos = position
                c.userObj?.apply {
                    icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = displayName()
                }
                vTime.text = c.commentTime.secondsDayTimeInfo("comments")
                vCommentsText.text = c.content
                // A comment with no text hides its text view, so comments that only carry an image
                // take less space.
                vCommentsText.visibility = if (c.content.isNullOrEmpty()) View.GONE else View.VISIBLE
                // The image field is used as an emoticon name. EMOT_EMPTY hides the image, and any
                // other result is shown as a resource.
                EmoticonConverter.obtainResIdByName(c.image).apply {
                    if (this == EmoticonConverter.EMOT_EMPTY) vCommentsImage.visibility = View.GONE
                    else {
                        vCommentsImage.visibility = View.VISIBLE
                        vCommentsImage.setImageResource(this)
                    }
                }
                vPraiseCount?.text = c.praiseNum.toString()
                compatGetDrawable(if (c.isPraise) R.mipmap.community_praise_pressed else R.mipmap.community_praise_normal).apply { vPraiseCount.setCompoundDrawables(this, null, null, null) }
                vCommentsCount.text = "共${c.replyNum}条回复>>"
                // The reply link is hidden while replyNum is 0, and notifyInfo's increment makes
                // it appear after the first reply.
                vCommentsCount.visibility = if (c.replyNum == 0) View.GONE else View.VISIBLE
            }
        }
    }
}
