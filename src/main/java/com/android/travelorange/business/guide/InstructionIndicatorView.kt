/*
 * Draws a row of four tabs and keeps exactly one of them highlighted. The index of the highlighted
 * tab lives in currentPosition. Both user clicks and callers from outside go through
 * setCurrentTab, which is the only place the colours and underlines change. Click handlers also
 * notify onTabClickListener, but programmatic calls do not. Tab 0 is selected during construction,
 * before any listener can be attached.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garbelor.guide.question.R

class InstructionIndicatorView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Index of the highlighted tab, normally 0 to 3. Click handlers compare against it so that
     * tapping the tab that is already selected does nothing.
     */
    var currentPosition = 0

    /**
     * Fired only from user clicks, with the new index, after the visuals have been updated.
     * Nothing is fired when it is null.
     */
    var onTabClickListener: OnTabClickListener? = null

    init {
        // Inflating with this as the root attaches the layout to this FrameLayout and returns it,
        // so view and this resolve the same ids.
        val view = LayoutInflater.from(context).inflate(R.layout.view_instruction_indicator, this)

        // The four handlers share one pattern: skip the current tab, otherwise repaint first and
        // notify second, so a listener reading currentPosition already sees the new value.
        view.findViewById<FrameLayout>(R.id.layProfile).setOnClickListener {
            if (currentPosition != 0) {
                setCurrentTab(0)
                onTabClickListener?.onTabClicked(0)
            }
        }

        view.findViewById<FrameLayout>(R.id.layEvaluate).setOnClickListener {
            if (currentPosition != 1) {
                setCurrentTab(1)
                onTabClickListener?.onTabClicked(1)
            }
        }

        view.findViewById<FrameLayout>(R.id.layTrip).setOnClickListener {
            if (currentPosition != 2) {
                setCurrentTab(2)
                onTabClickListener?.onTabClicked(2)
            }
        }

        view.findViewById<FrameLayout>(R.id.layPost).apply {
            setOnClickListener {
                if (currentPosition != 3) {
                    setCurrentTab(3)
                    onTabClickListener?.onTabClicked(3)
                }
            }
        }

        // Runs while no listener can be set yet, so the initial selection produces no callback.
        setCurrentTab(0)
    }

    /**
     * Stores pos first, then repaints every tab. For example, with pos 2 the Trip text becomes
     * 0xff1f1f1f and its line becomes VISIBLE, while the other three get 0xff8f8f8f and INVISIBLE
     * lines. INVISIBLE keeps their space, so the row does not shift. A pos outside 0 to 3 still
     * updates currentPosition but matches no branch and leaves the visuals unchanged.
     */
    fun setCurrentTab(pos: Int) {
        currentPosition = pos
        when (pos) {
            0 -> {
                findViewById<TextView>(R.id.vProfile).setTextColor(0xff1f1f1f.toInt())
                findViewById<View>(R.id.vProfileLine).visibility = VISIBLE

                findViewById<TextView>(R.id.vEvaluate).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vEvaluateLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vTrip).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vTripLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vPost).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vPostLine).visibility = INVISIBLE
            }

            1 -> {
                findViewById<TextView>(R.id.vProfile).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vProfileLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vEvaluate).setTextColor(0xff1f1f1f.toInt())
                findViewById<View>(R.id.vEvaluateLine).visibility = VISIBLE

                findViewById<TextView>(R.id.vTrip).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vTripLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vPost).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vPostLine).visibility = INVISIBLE
            }

            2 -> {
                findViewById<TextView>(R.id.vProfile).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vProfileLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vEvaluate).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vEvaluateLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vTrip).setTextColor(0xff1f1f1f.toInt())
                findViewById<View>(R.id.vTripLine).visibility = VISIBLE

                findViewById<TextView>(R.id.vPost).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vPostLine).visibility = INVISIBLE
            }

            3 -> {
                findViewById<TextView>(R.id.vProfile).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vProfileLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vEvaluate).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vEvaluateLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vTrip).setTextColor(0xff8f8f8f.toInt())
                findViewById<View>(R.id.vTripLine).visibility = INVISIBLE

                findViewById<TextView>(R.id.vPost).setTextColor(0xff1f1f1f.toInt())
                findViewById<View>(R.id.vPostLine).visibility = VISIBLE
            }
        }
    }

    /**
     * Callback for tab selection made by the user, receiving the 0-based tab index.
     */
    interface OnTabClickListener {
        fun onTabClicked(pos: Int)
    }

}
