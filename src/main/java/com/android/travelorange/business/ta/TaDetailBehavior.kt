/*
 * Keeps a header view (layTop) and a paging panel below it in step inside a CoordinatorLayout,
 * moving both by translationY rather than by relayout. onLayoutChild has to run first: it caches
 * the views and works out the edges that onNestedPreScroll then uses to keep the header between 0
 * and -edgeTopStickyY. onNestedPreScroll also adds up the drag distance so that a vertical drag
 * locks horizontal paging. onStopNestedScroll clears those totals and unlocks paging.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.convertDpToPx
import com.android.travelorange.view.ViewPager2
import com.garbelor.guide.question.R
import kotlin.math.abs

class TaDetailBehavior : CoordinatorLayout.Behavior<TaDetailPageLayout> {

    private lateinit var vPager: ViewPager2

    private lateinit var layTop: TaDetailTopLayout
    private lateinit var layPage: TaDetailPageLayout

    /**
     * Farthest the header may move up, equal to its height; once the header reaches it, the page
     * is pinned at translationY 0.
     */
    private var edgeTopStickyY = 0
    /**
     * Scroll position of the header's own NestedScrollView from which upward drags start moving
     * the header and page.
     */
    private var edgeScrollY = 0

    /**
     * Running dx and dy totals for the current nested scroll; cleared in onStopNestedScroll.
     */
    private var horizontalPagingTouch = 0
    private var verticalPagingTouch = 0

    private val pagingTouchSlop = convertDpToPx(5f)

    /**
     * Set to true to make the next onLayoutChild recompute the page height and edges; it resets
     * itself.
     */
    var reLayout = false

    /**
     * Status bar height plus title bar height; the page is sized to fill the screen below this.
     */
    private val pageTopOffset = Candy.statusBarHeight + App.get().resources.getDimensionPixelSize(R.dimen.title_height)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onLayoutChild(parent: CoordinatorLayout, child: TaDetailPageLayout, layoutDirection: Int): Boolean {
        layPage = child
        vPager = child.findViewById(R.id.vPager)
        layTop = parent.findViewById(R.id.layTop)
        val lpPage = layPage.layoutParams as CoordinatorLayout.LayoutParams
        // Sizing runs only while the height is still MATCH_PARENT or when reLayout is set; later
        // passes use the default layout, so the current translations are kept.
        return if (lpPage.height == ViewGroup.LayoutParams.MATCH_PARENT || reLayout) {
            reLayout = false
            lpPage.height = Candy.screenHeight - pageTopOffset
            layPage.layoutParams = lpPage

            // The page starts just below the header content; e.g. content 900px and header 600px
            // put the page at 900, edgeTopStickyY at 600 and edgeScrollY at 300.
            layPage.translationY = layTop.layContent.height.toFloat()
            edgeTopStickyY = layTop.height
            edgeScrollY = layTop.layContent.height - layTop.height
            true
        } else {
            super.onLayoutChild(parent, child, layoutDirection)
        }
    }

    override fun layoutDependsOn(parent: CoordinatorLayout, child: TaDetailPageLayout, dependency: View): Boolean {
        return dependency.id == R.id.layTop
    }

    /**
     * Returning true reports the child as changed on every header change, though nothing is moved
     * here.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: TaDetailPageLayout, dependency: View): Boolean {
        return true
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: TaDetailPageLayout,
                                     directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
        // Accepts every nested scroll on either axis, so all drags reach onNestedPreScroll.
        return true
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: TaDetailPageLayout,
                                   target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {

        horizontalPagingTouch += dx
        verticalPagingTouch += dy

        // a vertical drag beyond the slop locks horizontal paging until the scroll stops
        if (vPager.isScrollable && abs(verticalPagingTouch) > pagingTouchSlop) {
            vPager.isScrollable = false
        }

        if (target is NestedScrollView) {
            // With the header's scroll view at or past edgeScrollY and the finger moving up,
            // header and page slide up by dy without consuming it, so the scroll view keeps
            // scrolling as well.
            if (!(layTop.vNestedScroll.scrollY < edgeScrollY || dy <= 0)) {
                layTop.translationY -= dy
                layPage.translationY -= dy
                // Past the sticky edge, the header is pinned at -edgeTopStickyY and the page at 0;
                // e.g. -580 with dy 40 gives -620, clamped to -600.
                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()

                    layPage.translationY = 0f
                }
            } else if (dy < 0 && layTop.translationY < 0) {
                layTop.translationY -= dy
                layPage.translationY -= dy

                consumed[1] = dy

                // Fully restored: header at 0 and page placed at the header's full height.
                if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    layPage.translationY = layTop.height.toFloat()
                }
            }
        } else if (target is RecyclerView) {
            // While the page still sits below the top, the list's drag moves header and page
            // instead and is consumed so the list stays put, with the same clamping at both ends.
            if (!(layPage.translationY <= 0)) {
                layTop.translationY -= dy
                layPage.translationY -= dy

                consumed[1] = dy

                if (layTop.translationY < -edgeTopStickyY) {
                    layTop.translationY = -edgeTopStickyY.toFloat()

                    layPage.translationY = 0f
                } else if (layTop.translationY > 0) {
                    layTop.translationY = 0f
                    layPage.translationY = layTop.height.toFloat()
                }
            } else if (!layPage.canScrollVertically() && dy < 0) {
                // list is at its top: pull the header back down
                layTop.translationY -= dy
                layPage.translationY -= dy

                consumed[1] = dy

            }
        }
    }

    override fun onNestedPreFling(coordinatorLayout: CoordinatorLayout, child: TaDetailPageLayout,
                                  target: View, velocityX: Float, velocityY: Float): Boolean {

        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY)
    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: TaDetailPageLayout,
                                    target: View, type: Int) {
        // Each gesture starts from zero totals, and paging is unlocked whether or not a vertical
        // drag locked it.
        verticalPagingTouch = 0
        vPager.isScrollable = true

        horizontalPagingTouch = 0
    }
}
