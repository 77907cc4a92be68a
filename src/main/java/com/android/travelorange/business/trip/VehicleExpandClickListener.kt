/*
 * Animates a vehicle holder's expandable section open or shut over 300 ms by scaling its layout
 * height with an animated fraction. The holder carries the shared state: isExpand picks the
 * direction, and expandableHeight is the full height captured before collapsing. anim keeps the
 * latest animator so clicks during a run are ignored. Each accepted click also logs an analytics
 * event before animating.
 */
package com.android.travelorange.business.trip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import com.android.travelorange.analyticsOnEvent

// 展开、折叠交通和子景点
internal class VehicleExpandClickListener(
    private val view: View,
    private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.VehicleViewHolder
) : View.OnClickListener {
    override fun onClick(it: View) {
        // Ignores clicks while the previous animation still runs, so two animators never drive the
        // height at once.
        if (holder.anim?.isRunning == true) return
        analyticsOnEvent(
            view,
            "main_common_create_trip_id",
            arrayOf("operating"),
            arrayOf("显示隐藏交通或景点")
        )
        if (holder.isExpand) {
            // 折叠
            ValueAnimator.ofFloat(1F, 0F).setDuration(300).apply {
                addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        val percent = animation.animatedValue as Float
                        holder.layExpandable.layoutParams.height = (holder.expandableHeight * percent).toInt()
                        holder.layExpandable.requestLayout()
                    }
                })
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        // Captures the current full height at start, and both directions scale
                        // from it. For example, 400 px at fraction 0.25 gives 100 px.
                        holder.expandableHeight = holder.layExpandable.height
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // At the end the zero-height section is set to GONE, and isExpand flips
                        // only once the animation finishes.
                        holder.layExpandable.visibility = View.GONE
                        holder.isExpand = false
                    }
                })
                start()
            }.also {
                holder.anim = it
            }
        } else {
            // Expanding grows from 0 up to the expandableHeight saved by the last collapse.
            ValueAnimator.ofFloat(0F, 1F).setDuration(300).apply {
                addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        val percent = animation.animatedValue as Float
                        holder.layExpandable.layoutParams.height = (holder.expandableHeight * percent).toInt()
                        holder.layExpandable.requestLayout()
                    }
                })
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        // The section is made visible first so its growing height can be seen.
                        holder.layExpandable.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        holder.isExpand = true
                    }
                })
                start()
            }.also {
                holder.anim = it
            }
        }
    }
}
