/*
 * Shows a one-time guide overlay on top of an activity, chosen by a string key, and records under
 * "app_guide" that the overlay was dismissed. show checks that stored boolean and builds the
 * overlay on the window's decor view only while the flag is still false. The overlay's confirm
 * button fades it out, removes it and sets the flag, so later calls skip it.
 */
package com.garbelor.guide.question.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.spReadBoolean
import com.garbelor.guide.question.spWrite

object AppGuideHelper {

    /**
     * statusBarHeight becomes top padding on the overlay, so its content starts below the status
     * bar even though the decor view spans it.
     */
    fun show(activity: Activity, key: String, statusBarHeight: Int = Candy.statusBarHeight) {
        val readBoolean = spReadBoolean("app_guide", key, false)
        if (!readBoolean) {
            val activityDecorView = activity.window.decorView as ViewGroup
            logd("AppGuideHelper handleInsertGuideView $key")
            handleInsertGuideView(activityDecorView, key, statusBarHeight)
        }
    }

    @SuppressLint("InflateParams")
    private fun handleInsertGuideView(parentView: ViewGroup, key: String, statusBarHeight: Int) {
        var vContainer: View? = null
        var vEnsure: View? = null
        // Only "login_register" builds a view; any other key leaves both views null, so nothing is
        // shown and the flag is never written.
        when (key) {
            // 登录注册引导
            "login_register" -> {
                vContainer = LayoutInflater.from(parentView.context).inflate(R.layout.guide_login_register, null)
                vContainer.setPadding(0, statusBarHeight, 0, 0)
                parentView.addView(vContainer)
                vEnsure = vContainer.findViewById(R.id.vEnsure)
            }
        }
        // 禁止背景点击事件
        vContainer?.apply {
            alpha = 0f
            // The overlay starts fully transparent and fades in over 300 ms after a 500 ms delay.
            animate().alpha(1f).setStartDelay(500).setDuration(300).start()
            setOnClickListener { }
        }
        // dialog消失事件
        val layContainer = vContainer
        // layContainer is a val copy of the var, so the listener keeps a fixed reference; vEnsure
        // is set only when vContainer is, so the !! holds.
        vEnsure?.setOnClickListener {
            layContainer!!.animate().run {
                alpha(0f)
                duration = 300
                setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        layContainer.visibility = View.GONE
                        parentView.removeView(layContainer)
                        // The flag is written only once the fade-out ends, so leaving the activity
                        // mid-animation means the guide shows again next time.
                        spWrite("app_guide", key, true)
                    }
                })
                start()
            }
        }
    }

}
