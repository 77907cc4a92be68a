/*
 * Animates a view holder's expandable section open or closed over 300 ms. It drives
 * layoutParams.height as a 0–1 fraction of expandableHeight. The holder's anim and isExpand fields
 * carry state between clicks.
 */
package com.android.travelorange.business.trip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import com.android.travelorange.analyticsOnEvent

/**
 * 点击扩展隐藏交通和景点列表
 */
class ScenicSpotExpandListener(val view:View,private val holder: TripCreateBasicLayout.TripTextCreateBasicAdapter.ScenicSpotViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {
        // Clicks are ignored while an animation is running, because isExpand only flips when an
        // animation ends.
        if (holder.run { anim?.isRunning } == true) return
        analyticsOnEvent(view,"main_common_create_trip_id", arrayOf("operating"), arrayOf("显示隐藏交通或景点"))
        if (holder.isExpand) {
            holder.run {
                val animator = ValueAnimator.ofFloat(1f, 0f).setDuration(300)
                animator.addUpdateListener {
                    val percent = it.animatedValue as Float
                    // The height is the fraction times the stored full height. For example, 400 px
                    // at 0.25 gives 100 px.
                    layExpandable.layoutParams.height = (expandableHeight * percent).toInt()
                    layExpandable.requestLayout()
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        // Records the laid-out height before shrinking, and the next expand reuses
                        // it as its target height.
                        expandableHeight = layExpandable.height
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Hidden once the height reaches zero, so the section takes no space.
                        layExpandable.visibility = View.GONE
                        isExpand = false
                    }
                })
                animator.start()
                anim = animator
            }
        } else {
            holder.run {
                val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300)
                animator.addUpdateListener {
                    val percent = it.animatedValue as Float
                    layExpandable.layoutParams.height = (expandableHeight * percent).toInt()
                    layExpandable.requestLayout()
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator?) {
                        // Made visible at the start so the section can grow from zero height.
                        layExpandable.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        isExpand = true
                    }
                })
                animator.start()
                anim = animator
            }
        }
    }
}
