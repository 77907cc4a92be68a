/*
 * Moves a header layout and a paged content layout together in response to nested vertical
 * scrolling inside a CoordinatorLayout. onLayoutChild must run first, because it binds the
 * lateinit views the scroll callbacks use. It also sizes the page and records two thresholds from
 * the header's heights. onNestedPreScroll then shifts both views' translationY by dy, clamped
 * between the header fully shown and the header pinned at -edgeTopStickyY. It also locks
 * ViewPager2 paging once vertical travel passes a small slop, and onStopNestedScroll unlocks it.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.convertDpToPx
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R

class GuideInfoBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<GuideInfoPageLayout>(context, attrs) {

    private val pageTopOffset = Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(R.dimen.title_height)
    private lateinit var layTop: GuideInfoTopLayout
    private lateinit var layPage: GuideInfoPageLayout
    private lateinit var vPager: ViewPager2

    /**
     * edgeTopStickyY is the header height; the header's translationY is never clamped below its
     * negative. edgeScrollY is the header's inner scrollY past which upward scrolling starts
     * moving both views.
     */
    private var edgeTopStickyY = 0
    private var edgeScrollY = 0
    private var menuHeight = convertDpToPx(60f)

    /**
     * Both counters accumulate since the last stop, but only the vertical one is read.
     */
    private var horizontalPagingTouch = 0
    private var verticalPagingTouch = 0
    private val pagingTouchSlop = convertDpToPx(5f)

    /**
     * Set from outside to force the sizing branch on the next layout; it is cleared once used.
     */
    var reLayout = false

    override fun onLayoutChild(parent: CoordinatorLayout, child: GuideInfoPageLayout, layoutDirection: Int): Boolean {
        layPage = child
        vPager = layPage.findViewById(R.id.vPager)
        layTop = parent.findViewById(R.id.layTop)

        val lpPage = layPage.layoutParams as CoordinatorLayout.LayoutParams

        // A height of -1 is MATCH_PARENT, so sizing happens on the first layout and whenever
        // reLayout is set.
        return if (lpPage.height == -1 || reLayout) {
            reLayout = false

            // For example, with screen 1920, menuHeight 180 and pageTopOffset 200, the page height
            // becomes 1540.
            lpPage.height = Candy.screenHeight - menuHeight - pageTopOffset
            layPage.layoutParams = lpPage
            // The page starts directly below the header's content.
            layPage.translationY = layTop.layContent.height.toFloat()
            edgeTopStickyY = layTop.height
            // For example, with layContent 900 and layTop 600, the views start moving once the
            // inner scroll reaches 300.
            edgeScrollY = layTop.layContent.height - layTop.height

            true
        }
        else super.onLayoutChild(parent, child, layoutDirection)
    }

    /**
     * Depending on layTop makes onDependentViewChanged run whenever the header changes.
     */
    override fun layoutDependsOn(parent: CoordinatorLayout, child: GuideInfoPageLayout, dependency: View): Boolean = dependency.id == R.id.layTop

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: GuideInfoPageLayout, dependency: View): Boolean = true

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, directTargetChild: View, target: View, axes: Int, type: Int): Boolean = true

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        horizontalPagingTouch += dx
        verticalPagingTouch += dy

        // Once the accumulated vertical movement exceeds 5dp, horizontal paging stays off until
        // the gesture stops.
        if (vPager.isScrollable && Math.abs(verticalPagingTouch) > pagingTouchSlop) vPager.isScrollable = false

        when {
            target is NestedScrollView -> {
                val toTopSSTranslationY = 0
                val toTopESTranslationY = -edgeTopStickyY

                // consumed is left untouched here, so the NestedScrollView keeps scrolling while
                // the views shift.
                if (layTop.vNestedScroll.scrollY >= edgeScrollY  &&  dy > 0) {

                    layTop.translationY -= dy
                    layPage.translationY -= dy
                    // Clamp: the header stops at -edgeTopStickyY and the page at 0.
                    if (layTop.translationY < toTopESTranslationY) {
                        layTop.translationY = toTopESTranslationY.toFloat()
                        layPage.translationY = toTopSSTranslationY.toFloat()
                    }
                } else if (dy < 0) {

                    // Downward scrolling only moves the views while the header is partly hidden,
                    // and it consumes dy.
                    if (layTop.translationY < 0) {
                        layTop.translationY -= dy
                        layPage.translationY -= dy

                        consumed[1] = dy

                        // On overshoot, the header returns to 0 and the page sits at
                        // layTop.height.
                        if (layTop.translationY > 0) {
                            layTop.translationY = 0f
                            layPage.translationY = layTop.height.toFloat()
                        }
                    }
                }
            }
            target is RecyclerView -> {
                val toTopSSTranslationY = 0
                val toTopESTranslationY = -edgeTopStickyY

                // While the page is below its top position it takes all of dy. For example, a page
                // at 100 with dy 30 ends at 70.
                if (layPage.translationY > toTopSSTranslationY) {

                    layTop.translationY -= dy
                    layPage.translationY -= dy

                    consumed[1] = dy

                    if (layTop.translationY < toTopESTranslationY) {
                        layTop.translationY = toTopESTranslationY.toFloat()
                        layPage.translationY = toTopSSTranslationY.toFloat()
                    } else if (layTop.translationY > 0) {
                        layTop.translationY = 0f
                        layPage.translationY = layTop.height.toFloat()
                    }
                } else if (!layPage.canScrollVertically() && dy < 0) {

                    // When the page cannot scroll up any further, a downward pull moves both
                    // views, with no clamp applied.
                    layTop.translationY -= dy
                    layPage.translationY -= dy

                    consumed[1] = dy
                }
            }
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, velocityX: Float, velocityY: Float): Boolean {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: GuideInfoPageLayout, target: View, type: Int) {
        // These resets take effect at the end of every nested scroll.
        verticalPagingTouch = 0
        vPager.isScrollable = true

        horizontalPagingTouch = 0
    }
}
