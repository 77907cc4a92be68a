/*
 * Places MainHomePageLayout as a sheet below layTop inside a CoordinatorLayout and moves both
 * views with translationY during nested scrolls. onLayoutChild sizes the page once, or again when
 * reLayout is set, parks it just above the bottom menu and records the travel limits.
 * onNestedPreScroll then shifts layTop and the page by the same dy, between that resting spot and
 * a sticky position pageTopOffset below the screen top. Drag totals summed over a gesture decide
 * whether vPager may swipe and whether the location list owns the gesture, and onStopNestedScroll
 * clears them.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.activity
import com.android.travelorange.base
import com.android.travelorange.convertDpToPx
import com.android.travelorange.loge
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R

class HomeWxDemandBehavior(context: Context, attrs: AttributeSet)
    : CoordinatorLayout.Behavior<MainHomePageLayout>(context, attrs) {

    /**
     * Height of the bottom menu, kept out of both the page height and the page's resting
     * translation.
     */
    private val primaryMenuHeight = convertDpToPx(53f)

    private lateinit var layPage: MainHomePageLayout
    private lateinit var layTop: MainHomeTopLayout
    private lateinit var vPager: ViewPager2

    /**
     * Summed drag distance on one axis beyond which the gesture counts as committed to that axis.
     */
    private val pagingTouchSlop = convertDpToPx(5f)
    private var horizontalPagingTouch = 0
    private var verticalPagingTouch = 0
    private var isLocationDemandListTouching = false
    /**
     * Set from outside to force the next onLayoutChild to recompute size and offsets once the
     * height is no longer MATCH_PARENT.
     */
    var reLayout = false

    override fun onLayoutChild(parent: CoordinatorLayout, child: MainHomePageLayout, layoutDirection: Int): Boolean {
        layPage = child
        vPager = layPage.findViewById(R.id.vPager)
        layTop = parent.findViewById(R.id.layTop)
        val page = layPage.layoutParams as CoordinatorLayout.LayoutParams
        // The first pass swaps MATCH_PARENT for a fixed height, so later passes use the default
        // layout unless reLayout is set.
        return if (page.height == ViewGroup.LayoutParams.MATCH_PARENT || reLayout) {
            pageTopOffset = if (activity(parent).base().isTranslucentStatus()) {
                Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(R.dimen.title_height)
            } else {
                App.get().resources.getDimensionPixelSize(R.dimen.title_height)
            }
            reLayout = false
            //[重新布局]
            page.height = Candy.screenHeight - primaryMenuHeight - pageTopOffset
            layPage.layoutParams = page
            layPage.translationY = (Candy.screenHeight - primaryMenuHeight).toFloat()
            edgeTopStickyY = page.height
            // How far the NestedScrollView must scroll before upward drags start moving the views.
            edgeScrollY = layTop.layContent.height - layTop.height
            true
        } else {
            super.onLayoutChild(parent, child, layoutDirection)
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: MainHomePageLayout, dependency: View): Boolean {
        // Makes onDependentViewChanged run whenever layTop changes.
        return dependency.id == R.id.layTop
    }

    private var edgeScrollY = 0
    private var edgeTopStickyY = 0
    private var pageTopOffset = 0

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: MainHomePageLayout, dependency: View): Boolean {
        return true
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        loge(this, "live_scenic_spot_statistical_activity onStartNestedScroll ")
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        horizontalPagingTouch += dx
        verticalPagingTouch += dy
        // Once the vertical drag passes the slop, paging stays off until onStopNestedScroll.
        if (vPager.isScrollable
                && (Math.abs(verticalPagingTouch) > pagingTouchSlop))
            vPager.isScrollable = false
        if (target.id == R.id.vpLocationDemand && target is RecyclerView
                && (Math.abs(horizontalPagingTouch) > pagingTouchSlop))
            // A horizontal drag on this list locks the parent for the rest of the gesture.
            isLocationDemandListTouching = true
        if (isLocationDemandListTouching) {//位置吸顶,父容器停止移动
            consumed[1] = dy//不移动父容器
            return
        }
        if (target is NestedScrollView) {
            val pageTabTopSticky = pageTopOffset
            // dy is not consumed, so the NestedScrollView keeps scrolling while both views rise.
            // Clamping pins layTop at -edgeTopStickyY and the page at pageTopOffset.
            if (layTop.vNestedScroll.scrollY >= edgeScrollY && dy > 0) {//上推
                layTop.translationY = layTop.translationY - dy
                layPage.translationY = layPage.translationY - dy
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                }
            } else if (dy < 0) {
                // Pulls back only while layTop is still shifted up. Overshoot snaps layTop to 0
                // and the page to layTop.height.
                if (layTop.translationY < 0) {
                    layTop.translationY = layTop.translationY - dy
                    layPage.translationY = layPage.translationY - dy
                    consumed[1] = dy
                    if (layTop.translationY > 0) {
                        layTop.translationY = 0f
                        layPage.translationY = layTop.height.toFloat()
                    }
                }
            }
        } else if (target is RecyclerView) {
            val pageTabTopSticky = pageTopOffset
            // While the page is below its sticky position, the list's scroll is spent moving both
            // views, clamped at either end.
            if (layPage.translationY > pageTabTopSticky) {
                layTop.translationY = layTop.translationY - dy
                layPage.translationY = layPage.translationY - dy
                consumed[1] = dy
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = pageTabTopSticky.toFloat()
                } else if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    layPage.translationY = layTop.height.toFloat()
                }
            } else if (!layPage.canScrollVertically() && dy < 0) {
                layTop.translationY = layTop.translationY - dy
                layPage.translationY = layPage.translationY - dy
                consumed[1] = dy
            }
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    /**
     * Clears per-gesture state so the next gesture starts from zero with paging enabled.
     */
    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: MainHomePageLayout, target: View, type: Int) {
        verticalPagingTouch = 0
        vPager.isScrollable = true
        horizontalPagingTouch = 0
        isLocationDemandListTouching = false
    }
}
