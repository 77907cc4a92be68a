/*
 * Shows a rotating two-row marquee of messages fetched from the server, sliding between two
 * panels. Attaching to a window registers the view on the default EventBus and starts a request
 * timer. Each non-empty response replaces the shared list and restarts a display timer that draws
 * a pair of items and advances currentIdx by two every five seconds. Pause and resume events from
 * the bus either stop both timers or restart only the request timer. Detaching unregisters the
 * view and stops both timers.
 */
package com.garbelor.guide.question.business.question

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.BusEvent
import com.garbelor.guide.question.activity
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.QuestionMarqueeInfo
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class QuestionActiveMarqueeLayout(context : Context , attrs : AttributeSet) : RelativeLayout(context , attrs) {

    /**
     * Polling subscription that calls nextReq at once and then every 30 seconds; while it is not
     * disposed, a successful response may restart the display timer.
     */
    private var marqueeReqTask : Disposable? = null
    /**
     * Rotation subscription that calls nextDisplay every 5 seconds; it is only started after a
     * non-empty response, so it never runs over an empty list.
     */
    private var marqueeDisplayTask : Disposable? = null

    /**
     * Messages from the latest non-empty response; an empty response leaves the previous list in
     * place.
     */
    private val marqueeList = ArrayList<QuestionMarqueeInfo>()
    
    /**
     * Index of the first item of the pair shown next; it steps by two and wraps to 0 once it
     * reaches the list size.
     */
    var currentIdx  = 0
    
    /**
     * Pair for the current tick: itemA at currentIdx, and itemB at the following index, or null
     * when itemA is the last item.
     */
    var itemA       : QuestionMarqueeInfo? = null
    var itemB       : QuestionMarqueeInfo? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.question_active_marquee_layout, this)
    }

    /**
     * Disposes any running display timer first, so repeated responses never leave two timers
     * flipping the panels; the interval starts at 0, so the first pair appears immediately.
     */
    private fun startDisplayTask(){
        val t = marqueeDisplayTask
        if ( t != null && !t.isDisposed ) t.dispose()
        logd("QuestionActiveMarqueeLayout startDisplayTask")
        marqueeDisplayTask = Observable.interval(0 , 5 , TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {  nextDisplay() }
    }

    /**
     * Stops rotation only; the panels keep showing whatever they last held.
     */
    private fun releaseDisplayTask(){
        logd("QuestionActiveMarqueeLayout releaseDisplayTask")
        marqueeDisplayTask?.run { if ( !isDisposed) dispose() }
    }

    /**
     * Disposing the old poll first means a resume event that arrives while polling is already
     * running does not double the request rate.
     */
    private fun startReqTask() {
        val t = marqueeReqTask
        if ( t != null && !t.isDisposed ) t.dispose()
        logd("QuestionActiveMarqueeLayout startReqTask")
        marqueeReqTask = Observable.interval(0 , 30 , TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { nextReq() }
    }

    private fun releaseReqTask(){
        logd("QuestionActiveMarqueeLayout releaseReqTask")
        marqueeReqTask?.run { if ( !isDisposed) dispose() }
    }

    /**
     * Does nothing when the view has no host activity; the cast requires that activity to be an
     * RxAppCompatActivity, which the API call takes.
     */
    private fun nextReq(){
        logd("QuestionActiveMarqueeLayout marquee layout next req")
        val act = activity(this)
        if ( act != null ) {
            ApiServiceImpl.get().queryQuestionEventMessage(act as RxAppCompatActivity , object : SimpleObserver<List<QuestionMarqueeInfo>>() {
                override fun onSuccess(t: List<QuestionMarqueeInfo>) {
                    logd("QuestionActiveMarqueeLayout req result[${t.size}] : $t")
                    if ( t.isNotEmpty() ) {
                        // Restarting from 0 keeps the index within the new list, which may be
                        // shorter than the old one.
                        currentIdx = 0
                        marqueeList.clear()
                        marqueeList.addAll(t)
                        logd("QuestionActiveMarqueeLayout reset new dataList ")
                        // This check stops a response that arrives after a pause event or a detach
                        // from starting rotation again.
                        if ( marqueeReqTask?.isDisposed == false ) startDisplayTask()
                    } else {
                        // An empty response shows the empty icon only when nothing has been loaded
                        // yet; otherwise the old messages keep rotating.
                        if (marqueeList.isEmpty()) {
                            findViewById<LinearLayout>(R.id.layEmptyIcon).visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
    }

    /**
     * With three items, the first tick shows items 0 and 1, the second shows item 2 with itemB
     * null, and the third finds index 4, wraps to 0 and starts over.
     */
    private fun nextDisplay(){
        if ( currentIdx >= marqueeList.size ){
            currentIdx = 0
        }
        if ( currentIdx < marqueeList.size ){
            itemA = marqueeList[currentIdx]
            itemB = if ( currentIdx + 1 < marqueeList.size ) marqueeList[currentIdx+1] else null
        }
        logd("QuestionActiveMarqueeLayout nextDisplay[$currentIdx] a ${itemA?.content}     #####  b ${itemB?.content}")
        setCurrentValue()
        // The increment comes after drawing, so setCurrentValue sees the index of the pair being
        // drawn.
        currentIdx += 2
    }

    /**
     * The panel is chosen by currentIdx % 4 rather than by toggling: indices 0, 4, 8 fill panel A
     * and 2, 6, 10 fill panel B. With five items the indices run 0, 2, 4 and then wrap to 0, so
     * panel A is filled twice in a row.
     */
    private fun setCurrentValue(){
        this.findViewById<LinearLayout>(R.id.layEmptyIcon).visibility = if ( marqueeList.isEmpty() ) View.VISIBLE else View.GONE
        if ( currentIdx %  4 == 0 ){
            // A missing item hides its icon and text with INVISIBLE rather than GONE, so its row
            // keeps its space.
            if (itemA != null) {
                this.findViewById<ImageView>(R.id.vIconA1).setImageResource(obtainIconResByType(itemA!!.type))
                this.findViewById<TextView>(R.id.vTextA1).text = obtainContentResByType(itemA!!)
                this.findViewById<ImageView>(R.id.vIconA1).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.vTextA1).visibility = View.VISIBLE
            } else {
                this.findViewById<ImageView>(R.id.vIconA1).visibility = View.INVISIBLE
                this.findViewById<TextView>(R.id.vTextA1).visibility = View.INVISIBLE
            }
            if (itemB != null) {
                this.findViewById<ImageView>(R.id.vIconA2).setImageResource(obtainIconResByType(itemB!!.type))
                this.findViewById<TextView>(R.id.vTextA2).text = obtainContentResByType(itemB!!)
                this.findViewById<ImageView>(R.id.vIconA2).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.vTextA2).visibility = View.VISIBLE
            } else {
                this.findViewById<ImageView>(R.id.vIconA2).visibility = View.INVISIBLE
                this.findViewById<TextView>(R.id.vTextA2).visibility = View.INVISIBLE
            }
            logd("QuestionActiveMarqueeLayout setCurrentValue a show , b hide")
            // clearAnimation drops any animation left over from the previous tick. The filled
            // panel then slides in from the bottom while the other panel is set GONE and slides
            // out the top.
            findViewById<LinearLayout>(R.id.layContentA).apply {
                clearAnimation()
                startAnimation(android.view.animation.AnimationUtils.loadAnimation(context , R.anim.marquee_slide_in_bottom))
                visibility = View.VISIBLE
            }
            findViewById<LinearLayout>(R.id.layContentB).apply {
                visibility = View.GONE
                clearAnimation()
                startAnimation(android.view.animation.AnimationUtils.loadAnimation(context , R.anim.marquee_slide_out_top))
            }
        }else{
            if ( itemA != null ) {
                this.findViewById<ImageView>(R.id.vIconB1).setImageResource(obtainIconResByType(itemA!!.type))
                this.findViewById<TextView>(R.id.vTextB1).text = obtainContentResByType(itemA!!)
                this.findViewById<ImageView>(R.id.vIconB1).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.vTextB1).visibility = View.VISIBLE
            } else{
                this.findViewById<ImageView>(R.id.vIconB1).visibility = View.INVISIBLE
                this.findViewById<TextView>(R.id.vTextB1).visibility = View.INVISIBLE
            }
            if ( itemB != null ) {
                this.findViewById<ImageView>(R.id.vIconB2).setImageResource(obtainIconResByType(itemB!!.type))
                this.findViewById<TextView>(R.id.vTextB2).text = obtainContentResByType(itemB!!)
                this.findViewById<ImageView>(R.id.vIconB2).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.vTextB2).visibility = View.VISIBLE
            } else {
                this.findViewById<ImageView>(R.id.vIconB2).visibility = View.INVISIBLE
                this.findViewById<TextView>(R.id.vTextB2).visibility = View.INVISIBLE
            }
            logd("QuestionActiveMarqueeLayout setCurrentValue a hide , b show")
            findViewById<LinearLayout>(R.id.layContentA).apply {
                clearAnimation()
                startAnimation(android.view.animation.AnimationUtils.loadAnimation(context , R.anim.marquee_slide_out_top))
                visibility = View.GONE
            }
            findViewById<LinearLayout>(R.id.layContentB).apply {
                visibility = View.VISIBLE
                clearAnimation()
                startAnimation(android.view.animation.AnimationUtils.loadAnimation(context , R.anim.marquee_slide_in_bottom))
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // In edit mode (layout preview) no bus or timer work is done; the flag makes detach undo
        // attach only once.
        if ( isInEditMode ) return
        logd("QuestionActiveMarqueeLayout onDetachedFromWindow")
        if ( isRegisterEvent ) {
            isRegisterEvent = false
            EventBus.getDefault().unregister(this)
            releaseReqTask()
            releaseDisplayTask()
        }
    }

    /**
     * Records whether this view is registered on EventBus, so repeated attach or detach calls
     * neither register it twice nor unregister it when it is not registered.
     */
    private var isRegisterEvent = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if ( isInEditMode ) return
        logd("QuestionActiveMarqueeLayout onAttachedToWindow")
        if ( !isRegisterEvent ) {
            EventBus.getDefault().register(this)
            isRegisterEvent = true
            startReqTask()
        }
    }

    /**
     * Delivered on the main thread, which is also where both timers' callbacks are observed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent( event : BusEvent ) {
        if ( event.act == Bus.QUESTION_ACTIVE_FRAGMENT_PAUSE ){
            logd("QuestionActiveMarqueeLayout handleBusEvent QUESTION_ACTIVE_FRAGMENT_PAUSE")
            releaseReqTask()
            releaseDisplayTask()
        } else if ( event.act == Bus.QUESTION_ACTIVE_FRAGMENT_RESUME ) {
            logd("QuestionActiveMarqueeLayout handleBusEvent QUESTION_ACTIVE_FRAGMENT_RESUME")
            startReqTask()
        }
    }

    /**
     * Types 1 and 2 share one icon; any type not listed falls back to the arena icon.
     */
    private fun obtainIconResByType( type : Int ) : Int {
        return when( type ){
            2  ,
            1   -> R.mipmap.question_event_trophy
            3   -> R.mipmap.question_event_lv
            11  -> R.mipmap.question_event_gift
            12  -> R.mipmap.question_event_active
            else -> R.mipmap.question_event_arena
        }
    }

    /**
     * Produces "name:content"; a null userObj makes StringBuilder append the text "null" before
     * the colon.
     */
    private fun obtainContentResByType( c : QuestionMarqueeInfo ) : String {
        return StringBuilder().append(c.userObj?.displayName()).append(":").append(c.content).toString()
    }
}
