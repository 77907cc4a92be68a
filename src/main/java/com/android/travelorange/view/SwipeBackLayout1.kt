/*
 * Shrinks the area where a swipe-back gesture can start. On ACTION_DOWN, only touches in the left
 * 27% of the width and the bottom 20% of the height reach the parent's interception. Any other
 * action goes straight to the parent.
 */
package com.android.travelorange.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.android.travelorange.logd
import com.liuguangqiang.swipeback.SwipeBackLayout

/**
 * 触发向右滑动返回区域缩小
 */
class SwipeBackLayout1 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeBackLayout(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                val x = ev.x
                val y = ev.y
                // 只有按在左侧、靠下的区域内才交给框架处理
                val topTouchRange = 0.8f
                // For example, with width 1000 and height 2000, a press at (200, 1700) is passed
                // on, since 200 ≤ 270 and 1700 ≥ 1600. A press at x = 300 is refused.
                if (x > 0.27f * width || y < topTouchRange * height) {
                    logd("不在触碰范围内")
                    return false
                }
            }
            else -> {
            }
        }
        return super.onInterceptTouchEvent(ev)
    }
}
