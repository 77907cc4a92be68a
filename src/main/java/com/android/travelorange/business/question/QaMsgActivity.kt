/*
 * Hosts two tabbed message pages and makes sure each page is asked to load its data only the first
 * time it is shown, or after it has been marked stale. The unread dots start from string extras in
 * the intent. Selecting a page goes through notifyFragmentRequest, which sets that page's flag and
 * posts QUESTION_MESSAGE_PAGER_SLIDE with the page index. Bus events coming in either hide a dot,
 * or handle a refresh request. A refresh request for the page on screen posts again at once. For a
 * hidden page it clears the flag and shows the dot, so the next visit reloads it.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.view.SmartTabLayout1
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.R

/**
 * 答题个人消息界面
 */
class QaMsgActivity : BaseActivity() {
    /**
     * Becomes true once a load request has been posted for that page. It is reset only by
     * QUESTION_MESSAGE_REQUEST when the page is not the one on screen.
     */
    private var initialRequestSys = false // 重来没出现过的界面不再请求
    private var initialRequestArena = false
    /**
     * Starts at 0, which is the pager's first page.
     */
    private var currentIdx: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题个人消息界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_msg_activity)
        run { // 系统消息和竞技场红点
            // Only a string equal to "true", ignoring case, shows the dot; any other text hides
            // it.
            val isUnreadSys = intent.getStringExtra("unreadSys").toBoolean()
            findViewById<View>(R.id.vSysUnread).visibility = if (isUnreadSys) View.VISIBLE else View.GONE
            val isUnreadArena = intent.getStringExtra("unreadArena").toBoolean()
            findViewById<View>(R.id.vArenaUnread).visibility = if (isUnreadArena) View.VISIBLE else View.GONE
        }
        val vPager = findViewById<ViewPager>(R.id.vPager)
        // ViewPager raises limits below 1 to 1, so the neighbouring page's fragment is still
        // created; loading is gated by the bus events instead.
        vPager.offscreenPageLimit = 0
        val adapter = FragmentPagerItemAdapter(
                supportFragmentManager,
                FragmentPagerItems.with(this)
                        .add("小秘书", QaMsgSysFragment::class.java, Bundle())
                        .add("擂台消息", QaMsgArenaFragment::class.java, Bundle())
                        .create())
        vPager.adapter = adapter
        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(vPager)
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                logd(this, "QaMsgActivity vPager addOnPageChangeListener position " + position)
                currentIdx = position
                // Reselecting a page whose flag is already set posts nothing.
                this@QaMsgActivity.let { _ ->
                    if (position == 0) {
                        if (!initialRequestSys) {
                            notifyFragmentRequest(0)
                        }
                    } else if (position == 1) {
                        if (!initialRequestArena) {
                            notifyFragmentRequest(1)
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // onPageSelected does not fire for the page shown at start, so page 0's first request is
        // posted here through a delayed asyncTask.
        asyncTask(this, Runnable { notifyFragmentRequest(0) }, 100)
    }

    /**
     * The flag is set before posting, so a repeat selection of the same page is skipped.
     */
    private fun notifyFragmentRequest(pos: Int) {
        if (pos == 0) {
            initialRequestSys = true
        } else if (pos == 1) {
            initialRequestArena = true
        }
        this@QaMsgActivity.let {
            postEvent(it, Bus.QUESTION_MESSAGE_PAGER_SLIDE, pos)
        }
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        val act = event.act
        if (act == Bus.QUESTION_READ_PUSH_MESSAGE) { // 推送红点消失
            // 要么是推送的Arena消息，要么是sys消息
            val mType = event.obj as String
            if ("arena" == mType) {
                findViewById<View>(R.id.vArenaUnread).visibility = View.GONE
            } else if ("sys" == mType) {
                findViewById<View>(R.id.vSysUnread).visibility = View.GONE
            }
        } else if (act == Bus.QUESTION_MESSAGE_REQUEST) {
            val mRequestType = event.obj
            // The object is compared by equality with the Int values 1 and 0; any other value is
            // ignored.
            if (mRequestType == 1) {
                if (currentIdx == 1) {
                    this@QaMsgActivity.let {
                        postEvent(it, Bus.QUESTION_MESSAGE_PAGER_SLIDE, 1)
                    }
                } else {
                    // Worked case: an arena refresh arrives while the system tab is shown. The
                    // flag is cleared and the dot appears, and swiping to tab 1 then posts the
                    // slide event for page 1.
                    initialRequestArena = false
                    findViewById<View>(R.id.vArenaUnread).visibility = View.VISIBLE
                }
            } else if (mRequestType == 0) {
                if (currentIdx == 0) {
                    this@QaMsgActivity.let {
                        postEvent(it, Bus.QUESTION_MESSAGE_PAGER_SLIDE, 0)
                    }
                } else {
                    initialRequestSys = false
                    findViewById<View>(R.id.vSysUnread).visibility = View.VISIBLE
                }
            }
        }
    }
}
