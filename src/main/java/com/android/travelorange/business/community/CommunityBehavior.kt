/*
 * Coordinates a header (layTop) and a page (layPage, which holds a ViewPager2) so that vertical
 * scrolling first slides both views up until the header sticks, and only then reaches the content.
 * onLayoutChild must run first: it caches the views and computes the page height and the two edges
 * that onNestedPreScroll clamps against. The accumulated drag totals turn ViewPager2 paging off
 * once a vertical drag passes the slop, and onStopNestedScroll resets them. Flings with the page
 * docked at the top slide a search bar and the refresh area out of view or back.
 */
package com.android.travelorange.business.community

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.android.travelorange.Candy
import com.android.travelorange.business.home.MainCommunityPageLayout
import com.android.travelorange.business.home.MainCommunityTopLayout
import com.android.travelorange.convertDpToPx
import com.android.travelorange.loge
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R
import kotlin.math.abs

class CommunityBehavior(context: Context, attrs: AttributeSet) :
        CoordinatorLayout.Behavior<MainCommunityPageLayout>(context, attrs) {

    private lateinit var vPager: ViewPager2
    /**
     * Drag totals summed from the start of a gesture; onStopNestedScroll sets them back to zero.
     */
    private var horizontalPagingTouch: Int = 0
    private var verticalPagingTouch: Int = 0
    private val pagingTouchSlop = convertDpToPx(this, 5f)
    private val pageTopOffset = Candy.statusBarHeight
    private val primaryMenuHeight = convertDpToPx(this, 53f)

    /**
     * The header's most negative translation; when clamped there, the page sits at translationY 0.
     */
    private var edgeTopStickyY: Int = 0
    /**
     * Position of the header's inner scroll view from which upward scrolling starts moving the
     * header and the page.
     */
    private var edgeScrollY: Int = 0

    private lateinit var layTop: MainCommunityTopLayout
    private lateinit var layPage: MainCommunityPageLayout

    //forces the page height to be recomputed on the next layout
    var reLayout: Boolean = false

    override fun onLayoutChild(
        parent: CoordinatorLayout,
        child: MainCommunityPageLayout,
        layoutDirection: Int
    ): Boolean {
        layPage = child
        vPager = child.findViewById<View>(R.id.vPager) as ViewPager2
        layTop = parent.findViewById<View>(R.id.layTop) as MainCommunityTopLayout

        val lpPage = layPage.layoutParams as CoordinatorLayout.LayoutParams
        // The height is only recomputed while it is still MATCH_PARENT or when reLayout is set.
        // After that it holds a fixed number, so later passes fall through to super. Returning
        // true means CoordinatorLayout does not lay the child out itself.
        return if (lpPage.height != ViewGroup.LayoutParams.MATCH_PARENT && !reLayout) {
            super.onLayoutChild(parent, child, layoutDirection)
        } else {
            reLayout = false
            // Example: with a screen of 1920px, a menu of 53dp at density 3 (159px) and a status
            // bar of 72px, the page height is 1689.
            lpPage.height = Candy.screenHeight - primaryMenuHeight - pageTopOffset
            layTop.layRefresh!!.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                lpPage.height
            )
            layPage.layoutParams = lpPage
            //page top
            layPage.translationY = layTop.layContent.height.toFloat()
            edgeTopStickyY = layTop.height
            // Example: with a content height of 900 and a header height of 600, the header moves
            // once its inner scroll passes 300.
            edgeScrollY = layTop.layContent.height - edgeTopStickyY
            true
        }
    }

    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: MainCommunityPageLayout,
        dependency: View
    ): Boolean {
        return dependency.id == R.id.layTop
    }

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: MainCommunityPageLayout,
        dependency: View
    ): Boolean {
        // Always reports a change without changing anything here.
        return true
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: MainCommunityPageLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Accepts every nested scroll, on either axis.
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: MainCommunityPageLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        horizontalPagingTouch += dx
        verticalPagingTouch += dy

        if (vPager.isScrollable) {
            // Once the vertical total passes 5dp, paging stays off until the gesture stops.
            if (abs(verticalPagingTouch) > pagingTouchSlop) {
                vPager.isScrollable = false
            }
        }

        if (target is NestedScrollView) {
            // Scrolling up moves both views, but dy is not consumed, so the inner scroll view
            // keeps scrolling as well.
            if (layTop.vNestedScroll.scrollY >= edgeScrollY && dy > 0) {
                layTop.translationY = layTop.translationY - dy
                layPage.translationY = layPage.translationY - dy
                // Clamp: the header stops at -edgeTopStickyY and the page docks at 0.
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = 0f
                }

            } else if (dy < 0) {
                // Pulling down restores the header only if it has moved. Consuming dy keeps the
                // scroll view from also scrolling.
                if (layTop.translationY < 0) {
                    layTop.translationY = layTop.translationY - dy
                    layPage.translationY = layPage.translationY - dy

                    consumed[1] = dy

                    // Overshoot clamp: the header goes back to 0 and the page sits just below the
                    // full header height.
                    if (layTop.translationY > 0) {
                        layTop.translationY = 0f
                        layPage.translationY = layTop.height.toFloat()
                    }
                }
            }

        } else if (target is RecyclerView) {
            // Until the page reaches the top, list scrolls move both views and are consumed, so
            // the list itself does not scroll.
            if (layPage.translationY > 0) {
                layTop.translationY = layTop.translationY - dy
                layPage.translationY = layPage.translationY - dy
                consumed[1] = dy

                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()
                    layPage.translationY = 0f
                } else {
                    if (layTop.translationY > 0) {
                        layTop.translationY = 0f
                        layPage.translationY = layTop.height.toFloat()
                    }
                }
            } else {
                // Not clamped here. Once the page moves below 0, later events take the branch
                // above, and that branch clamps.
                if (!layPage.canScrollVertically() && dy < 0) {
                    layTop.translationY = layTop.translationY - dy
                    layPage.translationY = layPage.translationY - dy
                    consumed[1] = dy
                }
            }
        }
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: MainCommunityPageLayout,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        loge(this, "live_scenic_spot_statistical_activity onNestedPreFling velocityX $velocityX   #velocityY $velocityY")
        if (layTop.laySearch != null) {
            if (layTop.layRefresh != null) {
                // Only acts while the page is docked at the top.
                if (layPage.translationY == 0f) {
                    if (layTop.laySearch!!.translationY == 0f) {
                        // An upward fling hides the search bar by its own height and shifts the
                        // refresh area the same distance. A downward fling restores both only from
                        // the fully hidden state. The exact float checks mean positions in the
                        // middle of an animation match neither case.
                        if (velocityY > 0) {
                            layTop.laySearch!!.animate().translationY(-layTop.laySearch!!.height.toFloat())
                            layTop.layRefresh!!.animate().translationY(-layTop.laySearch!!.height.toFloat())
                        }
                    } else if (layTop.laySearch!!.translationY == -layTop.laySearch!!.height.toFloat()
                        && velocityY < 0) {
                        layTop.laySearch!!.animate().translationY(0f)
                        layTop.layRefresh!!.animate().translationY(0f)
                    }

                }
            }

        }


        // The super call's default result of false lets the fling proceed normally.
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: MainCommunityPageLayout,
        target: View,
        type: Int
    ) {
        // Ends the gesture so the next drag starts from zero with paging turned back on.
        verticalPagingTouch = 0
        vPager.isScrollable = true
        horizontalPagingTouch = 0
    }

}
