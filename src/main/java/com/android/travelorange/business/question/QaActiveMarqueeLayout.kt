/*
 * Shows a rotating two-line ticker of question event messages fetched from the server, switching
 * between two stacked panels with slide animations. Attaching to the window registers on EventBus
 * and starts a polling timer. Each non-empty reply in nextReq replaces marqueeList and restarts a
 * second timer that calls nextDisplay; nextDisplay picks the next pair into a and b, and
 * setCurrentValue writes that pair into whichever panel is due. A fragment pause event or
 * detaching stops both timers, while a resume event restarts only polling, so rotation waits for
 * the next non-empty reply.
 */
package com.android.travelorange.business.question

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.asyncInterval
import com.android.travelorange.logd
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.QuestionMarqueeInfo
import com.garbelor.guide.question.R
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QaActiveMarqueeLayout : RelativeLayout {

  /**
   * Holds the latest non-empty server reply; once filled it is only replaced, never emptied.
   */
  private val marqueeList = mutableListOf<QuestionMarqueeInfo>()
  /**
   * Kept so a restart can replace the rotation timer and a pause or detach can dispose it.
   */
  private var marqueeDisplayTask: Disposable? = null
  private var isRegisterEvent: Boolean = false
  /**
   * The pair written by the next setCurrentValue call; b stays null when a is the last entry, and
   * both keep their old values while marqueeList is empty.
   */
  var a: QuestionMarqueeInfo? = null
  var b: QuestionMarqueeInfo? = null
  private var marqueeReqTask: Disposable? = null
  /**
   * Index of the next pair's first entry; it advances by 2 per tick, and its value mod 4 picks
   * panel A (0) or panel B (2).
   */
  var currentIdx = 0

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.qa_active_marquee_layout, this)
  }

  private fun startDisplayTask() {
    // Any running timer is disposed first, so repeated calls (one per non-empty reply) never leave
    // two rotations ticking.
    if (marqueeDisplayTask != null && !marqueeDisplayTask!!.isDisposed) {
      marqueeDisplayTask?.dispose()
    }
    logd("QaActiveMarqueeLayout startDisplayTask")
    // Each tick of this timer renders one pair through nextDisplay.
    marqueeDisplayTask = asyncInterval(0, 5, Runnable { nextDisplay() })
  }

  private fun releaseDisplayTask() {
    logd("QaActiveMarqueeLayout releaseDisplayTask")
    marqueeDisplayTask?.takeIf { !it.isDisposed }?.dispose()
  }

  private fun startReqTask() {
    // Same single-timer rule as the display task; a resume event after a pause starts a fresh poll
    // here.
    if (marqueeReqTask != null && !marqueeReqTask!!.isDisposed) {
      marqueeReqTask?.dispose()
    }
    logd("QaActiveMarqueeLayout startReqTask")
    marqueeReqTask = asyncInterval(0, 30, Runnable { nextReq() })
  }

  private fun releaseReqTask() {
    logd("QaActiveMarqueeLayout releaseReqTask")
    marqueeReqTask?.takeIf { !it.isDisposed }?.dispose()
  }

  private fun nextReq() {
    logd("QaActiveMarqueeLayout marquee layout next req")

    val req = requester().queryQuestionEventMessage()
    req.requestSchedulers().attach(this)
            .subscribe(object : SimpleObserver<List<QuestionMarqueeInfo>, QuestionMarqueeInfo>() {
              override fun onSuccess(d: List<QuestionMarqueeInfo>) {
                logd("QaActiveMarqueeLayout req result[${d.size}] : $d")
                // A non-empty result replaces the list and the rotation carries on from the current
                // pair, or from the first pair if the new list is shorter. The display timer is
                // only restarted while polling is live, so a reply arriving after pause or detach
                // does not revive it. An empty result leaves whatever is already showing.
                if (d.isNotEmpty()) {
                  if (currentIdx >= d.size) currentIdx = 0
                  marqueeList.clear()
                  marqueeList.addAll(d)
                  logd("QaActiveMarqueeLayout reset new dataList ")
                  if (marqueeReqTask?.isDisposed == false) startDisplayTask()
                } else if (marqueeList.isEmpty()) {
                  // With no new data and nothing shown yet, only the empty placeholder is revealed
                  // and the display timer stays off.
                  this@QaActiveMarqueeLayout.findViewById<LinearLayout>(R.id.layEmptyIcon).visibility = View.VISIBLE
                }
              }
            })
  }

  private fun nextDisplay() {
    // Wraps once the previous step passed the end. Example with 5 entries: pairs (0,1), (2,3),
    // (4,null), then currentIdx 6 wraps to 0.
    if (currentIdx >= marqueeList.count()) {
      currentIdx = 0
    }

    // Skipped when marqueeList is empty, leaving a and b unchanged.
    if (currentIdx < marqueeList.count()) {
      a = marqueeList[currentIdx]
      b = if (currentIdx + 1 < marqueeList.count()) marqueeList[currentIdx + 1] else null
    }
    logd("QaActiveMarqueeLayout nextDisplay[$currentIdx] a ${a?.content}     #####  b ${b?.content}")
    setCurrentValue()
    // Advanced only after rendering, so setCurrentValue sees the index of the pair just chosen.
    currentIdx += 2
  }

  private fun setCurrentValue() {
    // The placeholder follows the list on every tick and is hidden as soon as any entry exists.
    findViewById<LinearLayout>(R.id.layEmptyIcon).visibility = if (marqueeList.isEmpty()) View.VISIBLE else View.GONE
    // Alternates panels: indexes 0, 4 and 8 fill panel A, while 2 and 6 fill panel B, so each new
    // pair slides in on the panel hidden last time. With 5 entries, the wrap from 4 back to 0
    // fills panel A twice in a row.
    if (currentIdx % 4 == 0) {
      if (a != null) {
        findViewById<ImageView>(R.id.vIconA1).setImageResource(obtainIconResByType(a!!.type))
        findViewById<TextView>(R.id.vTextA1).text = obtainContentResByType(a!!)
        findViewById<ImageView>(R.id.vIconA1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.vTextA1).visibility = View.VISIBLE
      } else {
        // INVISIBLE rather than GONE keeps the empty row's space, so the panel height stays the
        // same.
        findViewById<ImageView>(R.id.vIconA1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.vTextA1).visibility = View.INVISIBLE
      }

      if (b != null) {
        findViewById<ImageView>(R.id.vIconA2).setImageResource(obtainIconResByType(b!!.type))
        findViewById<TextView>(R.id.vTextA2).text = obtainContentResByType(b!!)
        findViewById<ImageView>(R.id.vIconA2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.vTextA2).visibility = View.VISIBLE
      } else {
        findViewById<ImageView>(R.id.vIconA2).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.vTextA2).visibility = View.INVISIBLE
      }

      logd("QaActiveMarqueeLayout setCurrentValue a show , b hide")
      findViewById<LinearLayout>(R.id.layContentA).apply {
        this.clearAnimation()
        val animation = AnimationUtils.loadAnimation(context , R.anim.marquee_slide_in_bottom)
        this.startAnimation(animation)
        visibility = View.VISIBLE
      }
      findViewById<LinearLayout>(R.id.layContentB).apply {
        // Panel B is laid out as GONE at once, but the parent keeps drawing it while its slide-out
        // animation runs.
        visibility = View.GONE
        this.clearAnimation()
        val animation = AnimationUtils.loadAnimation(context , R.anim.marquee_slide_out_top)
        this.startAnimation(animation)
      }
    } else {
      if (a != null) {
        findViewById<ImageView>(R.id.vIconB1).setImageResource(obtainIconResByType(a!!.type))
        findViewById<TextView>(R.id.vTextB1).text = obtainContentResByType(a!!)
        findViewById<ImageView>(R.id.vIconB1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.vTextB1).visibility = View.VISIBLE
      } else {
        findViewById<ImageView>(R.id.vIconB1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.vTextB1).visibility = View.INVISIBLE
      }

      if (b != null) {
        findViewById<ImageView>(R.id.vIconB2).setImageResource(obtainIconResByType(b!!.type))
        findViewById<TextView>(R.id.vTextB2).text = obtainContentResByType(b!!)
        findViewById<ImageView>(R.id.vIconB2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.vTextB2).visibility = View.VISIBLE
      } else {
        findViewById<ImageView>(R.id.vIconB2).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.vTextB2).visibility = View.INVISIBLE
      }

      logd("QaActiveMarqueeLayout setCurrentValue a hide , b show")
      findViewById<LinearLayout>(R.id.layContentA).apply {
        this.clearAnimation()
        val animation = AnimationUtils.loadAnimation(context , R.anim.marquee_slide_out_top)
        this.startAnimation(animation)
        visibility = View.GONE
      }
      findViewById<LinearLayout>(R.id.layContentB).apply {
        visibility = View.VISIBLE
        this.clearAnimation()
        val animation = AnimationUtils.loadAnimation(context , R.anim.marquee_slide_in_bottom)
        this.startAnimation(animation)
      }
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Editor layout previews skip registration and network polling.
    if (isInEditMode) {
      return
    }

    logd("QaActiveMarqueeLayout onDetachedFromWindow")
    // The flag pairs each unregister and task release with exactly one earlier registration.
    if (isRegisterEvent) {
      isRegisterEvent = false
      EventBus.getDefault().unregister(this)
      releaseReqTask()
      releaseDisplayTask()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (isInEditMode) {
      return
    }

    logd("QaActiveMarqueeLayout onAttachedToWindow")
    if (!isRegisterEvent) {
      EventBus.getDefault().register(this)
      isRegisterEvent = true
      // Only polling starts here; the display timer starts from the first non-empty reply.
      startReqTask()
    }
  }

  /**
   * Runs on the main thread, so the timers are started and stopped there.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun handleBusEvent(event: BusEvent) {
    val act = event.act
    if (act == Bus.QUESTION_ACTIVE_FRAGMENT_PAUSE) {
      logd("QaActiveMarqueeLayout handleBusEvent QUESTION_ACTIVE_FRAGMENT_PAUSE")
      releaseReqTask()
      releaseDisplayTask()
    } else if (act == Bus.QUESTION_ACTIVE_FRAGMENT_RESUME) {
      logd("QaActiveMarqueeLayout handleBusEvent QUESTION_ACTIVE_FRAGMENT_RESUME")
      // The display timer is not restarted directly; it resumes when this poll returns data and
      // keeps the current currentIdx unless the new list is shorter.
      startReqTask()
    }
  }


  private fun obtainIconResByType(type: Int): Int {
    // Any type not listed below, including unknown ones, falls back to this icon.
    var res = R.mipmap.question_event_arena
    when (type) {
      1, 2 -> res = R.mipmap.question_event_trophy
      3 -> res = R.mipmap.question_event_lv
      11 -> res = R.mipmap.question_event_gift
      12 -> res = R.mipmap.question_event_active

    }
    return res
  }

  private fun obtainContentResByType(c: QuestionMarqueeInfo): String {
    // The text is the user's display name, a colon, then the message content.
    return buildString { append(c.userObj?.displayName()).append(":").append(c.content) }
  }
}
