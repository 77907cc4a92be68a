/*
 * Drives the community screens under Robolectric against the test API server. Each test opens a
 * screen with the extras it needs, often content given as a JSON string. It waits with idleUntil
 * until the server's answers show up as text in the window, taps views by their visible text, and
 * checks both the views and the server's tables through state. A screen started by another is
 * built from the intent recorded on the starter's shadow, and results go back through
 * receiveResult. Timers that wait a minute run on RxJava's computation scheduler, so the timed
 * tests install testClock and move it one second per loop.
 */
package com.android.travelorange.community

import android.app.Activity
import android.content.Intent
import android.view.View
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.community.ArticleCreateActivity
import com.android.travelorange.business.community.ArticlePreviewActivity
import com.android.travelorange.business.community.CommunityListActivity2
import com.android.travelorange.business.community.CommunityListActivity3
import com.android.travelorange.business.community.CommunityPostActivity
import com.android.travelorange.business.community.MsgCommentsInfoActivity
import com.android.travelorange.business.community.CommunityReplyListActivity
import com.android.travelorange.business.community.CommunityPostListActivity
import com.android.travelorange.business.community.CommunitySearchActivity
import com.android.travelorange.business.community.CommunityTextImageActivity
import com.android.travelorange.business.community.CommunityThemeListActivity
import com.android.travelorange.business.community.CommunityVRWebActivity
import com.android.travelorange.business.community.CommunityVideoActivity
import com.android.travelorange.baiduvideoplayer.widget.BDCloudVideoView
import com.android.travelorange.business.community.ThemeDetailActivity
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.business.home.MainCommunityFragment2
import com.android.travelorange.clickText
import com.android.travelorange.idleUntil
import com.android.travelorange.testClock
import com.android.travelorange.lay
import com.android.travelorange.shows
import com.android.travelorange.texts
import com.android.travelorange.view.TitleLayout
import com.android.travelorange.wxapi.WXEntryActivity
import com.garbelor.guide.question.R
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/**
 * Runs under RobolectricTestRunner, which supplies the views, main looper and shadows used below.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {

    /**
     * The reset also drops the test clock installed by the previous test and restores the seed
     * tables asserted on below.
     */
    @Before
    fun setUp() = TestApi.reset()

    /**
     * A getter, so every use reads the server's current state.
     */
    private val state get() = TestApi.server.state

    /** The community tab shows the hot communities and the "干货" contents. */
    @Test
    fun communityTabShowsHotCommunitiesAndContents() {
        TestApi.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.laySection).performClick()
        // The tab's fragment is created after the click, so the test waits for both the fragment
        // and its view.
        idleUntil { main.supportFragmentManager.fragments.any { it is MainCommunityFragment2 && it.view != null } }
        val tab = main.supportFragmentManager.fragments.first { it is MainCommunityFragment2 }.view!!
        // the hot communities come from two other requests than the contents
        idleUntil { tab.shows("共4条干货") && tab.findViewById<View>(R.id.layHot).shows("讲解学院") }
        assertTrue(tab.shows("西湖讲解词"))
    }

    /** All categories with their communities, after the ones I follow. */
    @Test
    fun allCommunitiesByCategory() {
        TestApi.signIn()
        val act = Robolectric.buildActivity(CommunityListActivity2::class.java).setup().get()
        val root = act.window.decorView
        idleUntil { root.shows("导游圈") }
        // The order of texts() is compared: the followed communities come first, then a category,
        // then a community inside it.
        val texts = root.texts()
        assertTrue(texts.indexOf("我关注的") < texts.indexOf("导游培训"))
        assertTrue(texts.indexOf("导游培训") < texts.indexOf("讲解学院"))
    }

    /** A community's themes; an album opens with its contents, each not yet studied; a video opens with the course list. */
    @Test
    fun themesAndAlbumContents() {
        // The community is passed as a JSON string in communityInfo. Id 60001 is the seed
        // community whose themes are listed.
        val act = Robolectric.buildActivity(CommunityThemeListActivity::class.java,
                Intent().putExtra("communityInfo", "{\"id\":60001,\"type\":1,\"title\":\"讲解学院\"}")).setup().get()
        val root = act.window.decorView
        idleUntil { root.shows("讲解技巧专辑") }
        assertTrue(root.texts().contains("景区讲解词"))
        root.clickText("讲解技巧专辑")
        // Tapping the album records a start of ThemeDetailActivity, which is read back here and
        // used to build that screen.
        val open = shadowOf(act).nextStartedActivity
        assertEquals(ThemeDetailActivity::class.java.name, open.component!!.className)
        val albumAct = Robolectric.buildActivity(ThemeDetailActivity::class.java, open).setup().get()
        val album = albumAct.window.decorView
        idleUntil { album.shows("带团开场白") }
        assertTrue(album.texts().contains("如何讲好一个故事"))
        // All three seed contents of the album start out marked as not studied.
        assertEquals(3, album.texts().count { it == "未学习" })

        album.clickText("带团开场白")
        // The video screen is built from the intent that the album screen recorded when its row
        // was tapped.
        val video = Robolectric.buildActivity(CommunityVideoActivity::class.java, shadowOf(albumAct).nextStartedActivity).setup().get().window.decorView
        idleUntil { video.shows("外滩360全景") }
        // the header and the three rows of the course list
        assertEquals(4, video.texts().count { it == "未学习" })
    }

    /** Reading an article for a minute counts it studied; a like and a comment reach the server. */
    @Test
    fun readLikeAndCommentArticle() {
        // Installed before the screen opens so that the minute timer is created on this clock.
        val clock = testClock()
        TestApi.signIn()
        val act = Robolectric.buildActivity(CommunityTextImageActivity::class.java,
                Intent().putExtra("contentInfo", "{\"id\":62001,\"title\":\"如何讲好一个故事\"}")).setup().get()
        // Closes a dialog the article screen may show when it opens, if there is one.
        ShadowDialog.getLatestDialog()?.dismiss()
        val root = act.window.decorView
        // The studying state appears once the content's answer has arrived.
        idleUntil { root.shows("学习中") }

        // the minute's countdown is registered on an io thread: time goes on a second a step
        idleUntil { clock.advanceTimeBy(1, TimeUnit.SECONDS); root.shows("已学习") }
        // An isStudy of 2 in the first study row is what the server stores once the content counts
        // as studied.
        assertEquals(2, state.table("studies")[0].asJsonObject["isStudy"].asInt)

        // The like button shows the seed count 2. Tapping it must raise the count to 3 and add
        // exactly one praise row.
        root.clickText("2")
        idleUntil { root.shows("3") }
        assertEquals(1, state.table("praises").size())

        // Opens the comment input dialog, which is then taken as the latest dialog.
        act.findViewById<View>(R.id.vToComments).performClick()
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.vInput).setText("讲得好")
        input.findViewById<View>(R.id.vSubmit).performClick()
        // The seed data holds two comments, so the new one is the third, at index 2.
        idleUntil { state.table("comments").size() == 3 && root.shows("讲得好") }
        assertEquals("讲得好", state.table("comments")[2].asJsonObject["content"].asString)
    }

    /** A keyword search lists the matching contents. */
    @Test
    fun searchContentsByKeyword() {
        val act = Robolectric.buildActivity(CommunitySearchActivity::class.java).setup().get()
        act.findViewById<EditText>(R.id.vSearchInput).setText("讲解")
        act.findViewById<View>(R.id.vSubmit).performClick()
        val root = act.window.decorView
        // The keyword matches exactly one seed content, as the count line shows.
        idleUntil { root.shows("共1条干货") }
        assertTrue(root.texts().contains("西湖讲解词"))
    }

    /** A post community lists its posts; following it reaches the server; a post opens. */
    @Test
    fun followPostCommunityAndReadPost() {
        TestApi.signIn()
        // Post community 60002 is passed by id as a string extra.
        val act = Robolectric.buildActivity(CommunityPostListActivity::class.java, Intent().putExtra("communityInfoId", "60002")).setup().get()
        val root = act.window.decorView
        // Waits for both the seed post and the follow button before tapping.
        idleUntil { root.shows("客人都很和气") && root.shows("关注") }
        root.clickText("关注")
        idleUntil { root.shows("已关注") }
        // The follow is stored as the first communityFocus row, holding this community's id.
        assertEquals(60002L, state.table("communityFocus")[0].asJsonObject["communityId"].asLong)

        root.clickText("客人都很和气")
        val open = shadowOf(act).nextStartedActivity
        assertEquals(CommunityPostActivity::class.java.name, open.component!!.className)
        val post = Robolectric.buildActivity(CommunityPostActivity::class.java, open).setup().get().window.decorView
        idleUntil { post.shows("客人都很和气") }
    }

    /** A post needs a community, a title and content; published, it heads the community's posts. */
    @Test
    fun publishPost() {
        TestApi.signIn()
        val create = Robolectric.buildActivity(ArticleCreateActivity::class.java).setup().get()
        // The title bar's menu button goes on to the next step. Each missing field blocks it with
        // a toast, checked in order: community, then title, then content.
        val next = create.findViewById<TitleLayout>(R.id.layTitle).vMenu!!
        next.performClick()
        assertEquals("请选择社区", ShadowToast.getTextOfLatestToast())

        create.findViewById<View>(R.id.vPublishCommunity).performClick()
        // The community picker is started for a result. Its intent is reused to build the picker
        // and to hand back the picker's result.
        val pickIntent = shadowOf(create).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(CommunityListActivity3::class.java, pickIntent).setup().get()
        idleUntil { picker.window.decorView.shows("导游圈") }
        // Tapping a community sets the picker's result, which is passed back to the create screen
        // unchanged.
        picker.window.decorView.clickText("导游圈")
        shadowOf(create).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        next.performClick()
        assertEquals("请添加文章标题", ShadowToast.getTextOfLatestToast())

        create.findViewById<EditText>(R.id.vPublishTitle).setText("雨天带团")
        next.performClick()
        assertEquals("请添加文章内容", ShadowToast.getTextOfLatestToast())

        create.findViewById<View>(R.id.vText).performClick()
        // The text block is written in PropertyEditActivity, whose result carries the text back to
        // the create screen.
        val editIntent = shadowOf(create).nextStartedActivityForResult.intent
        val edit = Robolectric.buildActivity(PropertyEditActivity::class.java, editIntent).setup().get()
        edit.findViewById<EditText>(R.id.vInput).setText("记得带伞")
        edit.findViewById<TitleLayout>(R.id.layTitle).vMenu!!.performClick()
        shadowOf(create).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
        next.performClick()
        // With all three fields filled, the next step opens the preview, and submitting there
        // publishes.
        val preview = Robolectric.buildActivity(ArticlePreviewActivity::class.java, shadowOf(create).nextStartedActivity).setup().get()
        preview.findViewById<View>(R.id.vSubmit).performClick()
        // Counted as published once the contents table has a row with this title.
        idleUntil { state.table("contents").any { it.asJsonObject["title"].asString == "雨天带团" } }

        val list = Robolectric.buildActivity(CommunityPostListActivity::class.java, Intent().putExtra("communityInfoId", "60002")).setup().get().window.decorView
        idleUntil { list.shows("记得带伞") }
        // The new post must be listed before the seed post.
        assertTrue(list.texts().indexOf("雨天带团") < list.texts().indexOf("今天带了一个好团"))
    }

    /** A reply to a comment reaches the server and heads the comment's replies. */
    @Test
    fun replyToComment() {
        TestApi.signIn()
        // Comment 63001 is passed as a JSON string. Its replies are listed and replied to.
        val act = Robolectric.buildActivity(CommunityReplyListActivity::class.java,
                Intent().putExtra("commentsInfo", "{\"id\":63001,\"content\":\"讲得真好\"}")).setup().get()
        val root = act.window.decorView
        act.findViewById<View>(R.id.vToComments).performClick()
        val input = ShadowDialog.getLatestDialog()
        // Submitting an empty input is refused on the screen, so the toast is checked with no
        // wait.
        input.findViewById<View>(R.id.vSubmit).performClick()
        assertEquals("尚未输入任何评论内容", ShadowToast.getTextOfLatestToast())
        input.findViewById<EditText>(R.id.vInput).setText("同意")
        input.findViewById<View>(R.id.vSubmit).performClick()
        idleUntil { state.table("replies").size() == 1 && root.shows("同意") }
        // The reply raises replyNum on the first comment row to 1.
        assertEquals(1, state.table("comments")[0].asJsonObject["replyNum"].asInt)
    }

    /** A comment message shows my comment and the post; "详情" opens the post. */
    @Test
    fun commentMessageDetails() {
        TestApi.signIn()
        // Type 1 with content 62004 and message 63002 opens the comment message for that post.
        val act = Robolectric.buildActivity(MsgCommentsInfoActivity::class.java,
                Intent().putExtra("type", 1).putExtra("contentId", 62004L).putExtra("messageId", 63002L)).setup().get()
        // The comment and the post title fill in separately, so each one is awaited.
        idleUntil { act.findViewById<TextView>(R.id.vCommentsText1).text.toString() == "恭喜" }
        idleUntil { act.findViewById<TextView>(R.id.vTitle3).text.toString() == "今天带了一个好团" }
        act.findViewById<View>(R.id.vDetail).performClick()
        val open = shadowOf(act).nextStartedActivity
        assertEquals(CommunityPostActivity::class.java.name, open.component!!.className)
        val post = Robolectric.buildActivity(CommunityPostActivity::class.java, open).setup().get().window.decorView
        idleUntil { post.shows("客人都很和气") && post.shows("恭喜") }
    }

    /** A commenter's avatar opens the guide's profile. */
    @Test
    fun commenterAvatarOpensGuideProfile() {
        TestApi.signIn()
        val act = Robolectric.buildActivity(CommunityTextImageActivity::class.java,
                Intent().putExtra("contentInfo", "{\"id\":62001,\"title\":\"如何讲好一个故事\"}")).setup().get()
        ShadowDialog.getLatestDialog()?.dismiss()
        val root = act.window.decorView
        idleUntil { root.shows("讲得真好") }
        // Walks the view tree breadth-first, one level per step. ifEmpty(null) ends the sequence
        // at the first level that has no children, and the first TextView holding the comment text
        // is taken.
        val text = generateSequence(listOf(root)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
                .flatten().first { it is TextView && it.text.toString() == "讲得真好" }
        // Climbs the parents to the view directly under the RecyclerView, which is the comment's
        // row. That row's avatar is then clicked.
        val row = generateSequence(text) { it.parent as? View }.first { it.parent is RecyclerView }
        row.findViewById<View>(R.id.vAvatar).performClick()
        val open = shadowOf(act).nextStartedActivity
        assertEquals(GuideInfoActivity::class.java.name, open.component!!.className)
        // The seed commenter is guide 10002, passed in the long extra guideId.
        assertEquals(10002L, open.getLongExtra("guideId", 0))
    }

    /** With no WeChat app the share says so; a share WeChat reports done is counted. */
    @Test
    fun shareArticle() {
        TestApi.signIn()
        val act = Robolectric.buildActivity(CommunityTextImageActivity::class.java,
                Intent().putExtra("contentInfo", "{\"id\":62001,\"title\":\"如何讲好一个故事\"}")).setup().get()
        ShadowDialog.getLatestDialog()?.dismiss()
        idleUntil { act.findViewById<View>(R.id.vShareCount) != null }
        act.findViewById<View>(R.id.vShareCount).performClick()
        // No WeChat app is installed under Robolectric, so the share stops with a toast.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.v_wechat).performClick()
        assertEquals("尚未安装微信客户端", ShadowToast.getTextOfLatestToast())
        // WeChat's answer is handed straight to onResp on a WXEntryActivity that has not been set
        // up. An errCode of 0 must raise shareNum of the first content to 1.
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        idleUntil { state.table("contents")[0].asJsonObject["shareNum"].asInt == 1 }
    }

    /** A course video played to its end is counted as studied; another video tapped in the course list then plays. */
    @Test
    fun watchVideoToTheEnd() {
        TestApi.signIn()
        // Adds a fourth content to theme 61001, so the course list has another video to switch to.
        state.table("contents").add(com.google.gson.JsonParser().parse("""{"id":62006,"themeId":61001,"sort":4,"type":1,"title":"景点讲解","createTime":1765000400,"videoInfo":[{"id":2,"url":"http://127.0.0.1/spot.mp4"}]}"""))
        // Opens content 62002 of theme 61001. cIdx is passed as text.
        val act = Robolectric.buildActivity(CommunityVideoActivity::class.java, Intent().putExtra("cIdx", "0")
                .putExtra("themeId", "61001").putExtra("contentInfo", "{\"id\":62002,\"title\":\"带团开场白\"}")).setup().get()
        // The same breadth-first walk as above, this time to find the video view.
        val player = generateSequence(listOf<View>(act.window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } } ?: emptyList() }.ifEmpty { null } }
                .flatten().first { it is BDCloudVideoView } as BDCloudVideoView
        idleUntil { player.isPlaying }
        // Ends playback at once. The finished toast is asserted right away, and the studied row is
        // awaited.
        player.playToEnd()
        assertEquals("播放完毕", ShadowToast.getTextOfLatestToast())
        idleUntil { state.table("studies").any { it.asJsonObject["contentId"].asLong == 62002L && it.asJsonObject["isStudy"].asInt == 2 } }
        // lay() lays out the list so that its rows exist as views to click by text. This is
        // retried until the added row is there.
        idleUntil { act.findViewById<View>(R.id.vRecycler).also { it.lay() }.clickText("景点讲解") }
        idleUntil { act.findViewById<TextView>(R.id.vTitleText).text.toString() == "景点讲解" && player.isPlaying }
    }

    /** A VR panorama viewed for a minute is counted as studied. */
    @Test
    fun viewVrPanorama() {
        // Installed before the screen opens so that the minute timer runs on this clock.
        val clock = testClock()
        TestApi.signIn()
        val act = Robolectric.buildActivity(CommunityVRWebActivity::class.java,
                Intent().putExtra("contentInfo", "{\"id\":62005,\"type\":3,\"title\":\"外滩360全景\"}")).setup().get()
        // The page is a WebView added as the container's first child, and the loaded URL is read
        // from its shadow.
        idleUntil { shadowOf(act.findViewById<ViewGroup>(R.id.layWebContainer).getChildAt(0) as android.webkit.WebView).lastLoadedUrl == "http://127.0.0.1/bund-vr.html" }
        // the minute is counted from the content's answer, which may come after the page loads: time goes on a second a step
        idleUntil { clock.advanceTimeBy(1, TimeUnit.SECONDS); state.table("studies").any { it.asJsonObject["contentId"].asLong == 62005L && it.asJsonObject["isStudy"].asInt == 2 } }
    }
}
