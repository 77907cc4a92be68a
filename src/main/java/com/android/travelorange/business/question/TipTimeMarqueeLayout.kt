/*
 * Runs a rotating tip display. Attaching to a window requests the tip list once and stores a
 * non-empty result in marqueeList. It then starts a repeating task that calls nextDisplay. Each
 * tick copies up to three consecutive items into a, b and c, writes them into one of two panels,
 * and animates that panel in while the other slides out. Detaching disposes the task, so outside
 * the layout editor the attach and detach callbacks drive the whole cycle.
 */
package com.android.travelorange.business.question

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgTipDemandInfo
import com.android.travelorange.asyncInterval
import com.android.travelorange.logd
import com.garbelor.guide.question.R

import io.reactivex.disposables.Disposable

class TipTimeMarqueeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs) {

    /**
     * Replaced in full by each non-empty response and read by nextDisplay on every tick.
     */
    private val marqueeList: MutableList<MsgTipDemandInfo> = mutableListOf()
    /**
     * Handle of the ticker. At most one ticker runs, because startDisplayTask disposes the
     * previous one first.
     */
    private var marqueeDisplayTask: Disposable? = null;

    /**
     * Items for the current tick: the one at currentIdx and the two after it, or null when past
     * the end of the list.
     */
    var a: MsgTipDemandInfo? = null;
    var b: MsgTipDemandInfo? = null;
    var c: MsgTipDemandInfo? = null;
    /**
     * Start index of the next tick. It advances by 2, so c of one tick becomes a of the next:
     * index 0 shows items 0–2, then index 2 shows items 2–4.
     */
    var currentIdx = 0;

    init {
        LayoutInflater.from(context).inflate(R.layout.tip_time_marquee_layout, this)
    }

    private fun startDisplayTask() {
        // Cancel any live ticker first, because two tickers would both advance currentIdx and skip
        // items.
        if (marqueeDisplayTask?.isDisposed == false) {
            marqueeDisplayTask?.dispose()
        }
        logd("TipTimeMarqueeLayout startDisplayTask")
        // Keeps the Disposable returned by asyncInterval so that a restart or a detach can cancel
        // it.
        marqueeDisplayTask = this.asyncInterval(0, 5, Runnable {
            nextDisplay()
        })
    }

    private fun releaseDisplayTask() {
        logd("TipTimeMarqueeLayout releaseDisplayTask")
        marqueeDisplayTask?.apply {
            if (!this.isDisposed) {
                this.dispose()
            }
        }
    }

    private fun nextReq() {
        logd("TipTimeMarqueeLayout marquee layout next req")
        requester()
            .tipMessageList2()
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<List<MsgTipDemandInfo>, MsgTipDemandInfo>() {
                override fun onSuccess(o: List<MsgTipDemandInfo>) {
                    logd("TipTimeMarqueeLayout req result[${o.size}] : $o")
                    // A non-empty result restarts the display from index 0. An empty result leaves
                    // the current list and ticker as they are.
                    if (o.isNotEmpty()) {
                        currentIdx = 0
                        marqueeList.clear()
                        marqueeList.addAll(o)
                        logd("TipTimeMarqueeLayout reset new dataList ")
                        startDisplayTask()
                    } else if (marqueeList.isEmpty()) {
                    }
                }
            })
    }


    private fun nextDisplay() {
        // Wrap around: with 5 items, index 6 is past the end and resets to 0.
        if (currentIdx >= marqueeList.size) {
            currentIdx = 0
        }
        // Only an empty list fails this check, and then a, b and c keep their previous values.
        if (currentIdx < marqueeList.size) {
            a = marqueeList[currentIdx];
            b = if (currentIdx + 1 < marqueeList.size) marqueeList[currentIdx + 1] else null;
            c = if (currentIdx + 2 < marqueeList.size) marqueeList[currentIdx + 2] else null;
        }
        logd("TipTimeMarqueeLayout nextDisplay[${this.currentIdx}] a ${a?.tipArrangeContent()}  #####  b ${b?.tipArrangeContent()} #####  c ${c?.tipArrangeContent()}")
        setCurrentValue()
        currentIdx += 2
    }

    private fun setCurrentValue() {
        // Choose the panel from currentIdx: multiples of 6 fill and show panel A, and any other
        // index uses panel B. With 5 items the ticks run 0 (A), 2 (B), 4 (B), then wrap to 0 (A).
        if ((this.currentIdx % 6) == 0) {
            if (a != null) {
                findViewById<TextView>(R.id.vText11).text = a!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText11).text = ""
            }

            if (b != null) {
                findViewById<TextView>(R.id.vText12).text = b!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText12).text = ""
            }

            if (c != null) {
                findViewById<TextView>(R.id.vText13).text = c!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText13).text = ""
            }

            logd("TipTimeMarqueeLayout setCurrentValue a show , b hide")
            // The incoming panel restarts its slide-in animation and becomes visible.
            findViewById<LinearLayout>(R.id.layContentA).let {
                it.clearAnimation()
                it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.marquee_slide_in_bottom))
                it.visibility = View.VISIBLE;
            }
            findViewById<LinearLayout>(R.id.layContentB).let {
                it.visibility = View.GONE;
                it.clearAnimation()
                it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.marquee_slide_out_top))
            }
        } else {
            if (a != null) {
                findViewById<TextView>(R.id.vText21).text = a!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText21).text = ""
            }

            if (b != null) {
                findViewById<TextView>(R.id.vText22).text = b!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText22).text = ""
            }

            if (c != null) {
                findViewById<TextView>(R.id.vText23).text = c!!.tipArrangeContent()
            } else {
                findViewById<TextView>(R.id.vText23).text = ""
            }

            logd("TipTimeMarqueeLayout setCurrentValue a hide , b show")
            findViewById<LinearLayout>(R.id.layContentA).let {
                it.clearAnimation()
                it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.marquee_slide_out_top))
                it.visibility = View.GONE;
            }
            findViewById<LinearLayout>(R.id.layContentB).let {
                it.visibility = View.VISIBLE;
                it.clearAnimation()
                it.startAnimation(AnimationUtils.loadAnimation(it.context, R.anim.marquee_slide_in_bottom))
            }
        }
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // isInEditMode is true in the layout editor preview, where the request and the ticker are
        // skipped.
        if (!isInEditMode) {
            releaseDisplayTask()
            logd("TipTimeMarqueeLayout onDetachedFromWindow")
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!isInEditMode) {
            nextReq()
            logd("TipTimeMarqueeLayout onAttachedToWindow")
        }
    }

}
