/*
 * Provides a bottom navigation bar with four selectable tabs (positions 0, 1, 3, 4) and a centre
 * button. The centre button opens PrimaryCenterMenuDialog instead of selecting a tab.
 * switchToExpected is the single path for changing the selection. It redraws every tab's icon and
 * text colour and plays a scale animation on the new tab. It then records the position and reports
 * it to the listener. The message tab and the centre button respond only when isLogined() is true.
 * While attached to a window, the view listens on EventBus and shows or hides the unread badge
 * from unread-calculation results.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.isLogined
import com.android.travelorange.logd
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.primary_menu_layout.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrimaryMenuLayout(context: Context, attrs: AttributeSet): RelativeLayout(context, attrs) {
    interface OnItemClickListener{
        fun onItemClick(view: View?, position: Int)
    }

    /**
     * Optional listener; without one, selection changes still redraw the tabs but nobody is told.
     */
    private var cb: OnItemClickListener? = null
    /**
     * One Animation instance is shared by all four icons; switching tabs starts it on the new icon
     * and clears it from the others.
     */
    private val animScaleKick = AnimationUtils.loadAnimation(context, R.anim.primary_menu_scale_kick)!!
    /**
     * Starts at -1 so the first switchToExpected call, for any position, passes the repeat check.
     */
    private var lastSelected = -1
    /**
     * The hex literals are Long because they exceed Int range; toInt() keeps the ARGB bits for
     * setTextColor.
     */
    private val selectedColor = 0xff1f1f1f.toInt()
    private val normalColor = 0xff8f8f8f.toInt()

    init {
        LayoutInflater.from(context).inflate(R.layout.primary_menu_layout, this)

        layHome.setOnClickListener {
            switchToExpected(it, 0)
        }
        laySection.setOnClickListener {
            switchToExpected(it, 1)
        }
        layMessage.setOnClickListener {
            // Taps while logged out do nothing, so the selection and listener stay unchanged.
            if (isLogined())
                switchToExpected(it, 3)
        }
        layProfile.setOnClickListener {
            switchToExpected(it, 4)
        }
        // The centre button never changes the selection; it only opens the menu dialog, and only
        // when logged in.
        layCenter.setOnClickListener {
            if (isLogined())
                PrimaryCenterMenuDialog.Builder(context).create().show()
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener){
        cb = listener
    }

    /**
     * Can be called from code as well as from taps. Passing anim = false updates icons and colours
     * without the kick animation. Example: switchToExpected(null, 4, false) marks the profile tab
     * selected without animating it, then reports position 4 with a null view.
     */
    fun switchToExpected(v: View?, pos: Int, anim: Boolean = true){
        // Repeating the current position returns before the listener is called, so re-tapping the
        // active tab produces no callback.
        if (pos == lastSelected){
            logd(this, "PrimaryMenu Repeat click $pos")
            return
        }
        when(pos){
            0 -> {
                vHomeImage.setImageResource(R.mipmap.main_home_selected)
                if (anim) vHomeImage.startAnimation(animScaleKick)
                vHomeText.setTextColor(selectedColor)
                vSectionImage.setImageResource(R.mipmap.main_community_normal)
                vSectionImage.clearAnimation()
                vSectionText.setTextColor(normalColor)
                vMessageImage.setImageResource(R.mipmap.main_message_normal)
                vMessageImage.clearAnimation()
                vMessageText.setTextColor(normalColor)
                vProfileImage.setImageResource(R.mipmap.main_profile_normal)
                vProfileImage.clearAnimation()
                vProfileText.setTextColor(normalColor)
            }
            1 -> {
                vHomeImage.setImageResource(R.mipmap.main_home_normal)
                vHomeImage.clearAnimation()
                vHomeText.setTextColor(normalColor)
                vSectionImage.setImageResource(R.mipmap.main_community_selected)
                if (anim) vSectionImage.startAnimation(animScaleKick)
                vSectionText.setTextColor(selectedColor)
                vMessageImage.setImageResource(R.mipmap.main_message_normal)
                vMessageImage.clearAnimation()
                vMessageText.setTextColor(normalColor)
                vProfileImage.setImageResource(R.mipmap.main_profile_normal)
                vProfileImage.clearAnimation()
                vProfileText.setTextColor(normalColor)
            }
            // Position 2 is not sent by any tap handler here; calling it from code sets every tab
            // to the normal state and still records and reports position 2.
            2 -> {
                vHomeImage.setImageResource(R.mipmap.main_home_normal)
                vHomeImage.clearAnimation()
                vHomeText.setTextColor(normalColor)
                vSectionImage.setImageResource(R.mipmap.main_community_normal)
                vSectionImage.clearAnimation()
                vSectionText.setTextColor(normalColor)
                vMessageImage.setImageResource(R.mipmap.main_message_normal)
                vMessageImage.clearAnimation()
                vMessageText.setTextColor(normalColor)
                vProfileImage.setImageResource(R.mipmap.main_profile_normal)
                vProfileImage.clearAnimation()
                vProfileText.setTextColor(normalColor)
            }
            3 -> {
                vHomeImage.setImageResource(R.mipmap.main_home_normal)
                vHomeImage.clearAnimation()
                vHomeText.setTextColor(normalColor)
                vSectionImage.setImageResource(R.mipmap.main_community_normal)
                vSectionImage.clearAnimation()
                vSectionText.setTextColor(normalColor)
                vMessageImage.setImageResource(R.mipmap.main_message_selected)
                if (anim) vMessageImage.startAnimation(animScaleKick)
                vMessageText.setTextColor(selectedColor)
                vProfileImage.setImageResource(R.mipmap.main_profile_normal)
                vProfileImage.clearAnimation()
                vProfileText.setTextColor(normalColor)
            }
            4 -> {
                vHomeImage.setImageResource(R.mipmap.main_home_normal)
                vHomeImage.clearAnimation()
                vHomeText.setTextColor(normalColor)
                vSectionImage.setImageResource(R.mipmap.main_community_normal)
                vSectionImage.clearAnimation()
                vSectionText.setTextColor(normalColor)
                vMessageImage.setImageResource(R.mipmap.main_message_normal)
                vMessageImage.clearAnimation()
                vMessageText.setTextColor(normalColor)
                vProfileImage.setImageResource(R.mipmap.main_profile_selected)
                if (anim) vProfileImage.startAnimation(animScaleKick)
                vProfileText.setTextColor(selectedColor)
            }
        }
        // This runs for any pos, including values with no when branch. For those, icons keep their
        // old state but lastSelected and the callback still update.
        lastSelected = pos
        cb?.onItemClick(v, pos)
    }

    /**
     * Registration is tied to window attachment so events stop arriving once the view leaves the
     * window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent){
        when(event.act){
            Bus.MESSAGE_UNREAD_CALC_RESULT -> {
                // For this action, obj is expected to be a Boolean: true shows the unread badge,
                // false hides it with GONE.
                val hasUnread = event.obj as Boolean
                logd(this, "primaryMenuLayout message unread calc result [hasUnread] -> $hasUnread")
                vMessageUnread.visibility = if (hasUnread) View.VISIBLE else View.GONE
            }
        }
    }
}
