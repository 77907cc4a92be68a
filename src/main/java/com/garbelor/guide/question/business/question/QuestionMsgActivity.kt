package com.garbelor.guide.question.business.question

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.R
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.view.SmartTabLayout1

/**
 * Description: 个人消息页
 */
class QuestionMsgActivity : BaseActivity() {

    private var currentIdx = 0
    // 初始请求过消息
    private var initialRequestSys = false
    private var initialRequestArena = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("答题个人消息界面")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_msg_activity)

        // The extras are strings, and only a case-insensitive "true" turns the unread dot on.
        val unreadSys = intent.getStringExtra("unreadSys").toBoolean()
        findViewById<ImageView>(R.id.vSysUnread).visibility = if (unreadSys) View.VISIBLE else View.GONE
        val unreadArena = intent.getStringExtra("unreadArena").toBoolean()
        findViewById<ImageView>(R.id.vArenaUnread).visibility = if (unreadArena) View.VISIBLE else View.GONE

        val viewPager = findViewById<ViewPager>(R.id.vPager)
        viewPager.offscreenPageLimit = 0
        viewPager.adapter = FragmentPagerItemAdapter(supportFragmentManager, FragmentPagerItems.with(this)
            .add("小秘书", QuestionMsgSysFragment::class.java, Bundle())
            .add("擂台消息", QuestionMsgArenaFragment::class.java, Bundle())
            .create())

        findViewById<SmartTabLayout1>(R.id.vSmartTab).setViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
            // Selecting an already-loaded tab sends no new request.
            override fun onPageSelected(position: Int) {
                logd("QuestionMsgActivity vPager addOnPageChangeListener position $position")
                currentIdx = position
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
        })

        // 稍后请求第一页的消息
        postDelayedInLifecycle(this, Runnable{
            // Page 0 is shown without onPageSelected firing, so its first request is sent here
            // instead.
            notifyFragmentRequest(0)
        }, 100)
    }

    private fun notifyFragmentRequest(pos: Int) {
        if (pos == 0) {
            this.initialRequestSys = true
        } else if (pos == 1) {
            this.initialRequestArena = true
        }
        // The tab index is sent as the event payload.
        postEvent(Bus.QUESTION_MESSAGE_PAGER_SLIDE, pos)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.QUESTION_READ_PUSH_MESSAGE -> {
                // obj must be a String here, otherwise the cast throws.
                val type = event.obj as String
                if (type == "arena") {
                    findViewById<ImageView>(R.id.vArenaUnread).visibility = View.GONE
                } else if (type == "sys") {
                    findViewById<ImageView>(R.id.vSysUnread).visibility = View.GONE
                }
            }
            Bus.QUESTION_MESSAGE_REQUEST -> {
                val type = event.obj
                // Only Int payloads 0 or 1 are handled. If that tab is visible, it reloads now. If
                // not, its flag is cleared and its unread dot shown, so it reloads when next
                // selected.
                if (type == 1) {
                    if (currentIdx == 1) {
                        postEvent(Bus.QUESTION_MESSAGE_PAGER_SLIDE, 1)
                    } else {
                        this.initialRequestArena = false
                        findViewById<ImageView>(R.id.vArenaUnread).visibility = View.VISIBLE
                    }
                } else if (type == 0) {
                    if (currentIdx == 0) {
                        postEvent(Bus.QUESTION_MESSAGE_PAGER_SLIDE, 0)
                    } else {
                        this.initialRequestSys = false
                        findViewById<ImageView>(R.id.vSysUnread).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
