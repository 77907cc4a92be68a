// Stand-in for the SwipeBack library's SwipeBackLayout: its content can be dragged away from the drag edge;
// released past the finish anchor it slides out and the activity finishes, otherwise it slides back.
package com.liuguangqiang.swipeback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The library also has top and bottom edges and lets a scrollable child scroll first; this stub
 * has neither.
 */
public class SwipeBackLayout extends FrameLayout {
    public enum DragEdge { LEFT, RIGHT }

    public interface SwipeBackListener {
        /** fractionAnchor: dragged distance over the finish anchor (at most 1); fractionScreen: over the width. */
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    private final ViewDragHelper dragHelper;
    private DragEdge dragEdge = DragEdge.LEFT;
    /**
     * The library defaults the anchor to a share of the drag range when none is set; here it stays
     * 0, so any release away from the edge finishes.
     */
    private float finishAnchor;
    private boolean enablePullToBack = true;
    private SwipeBackListener swipeBackListener;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return enablePullToBack && child == getChildAt(0);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return dragEdge == DragEdge.LEFT ? Math.max(0, Math.min(left, getWidth())) : Math.max(-getWidth(), Math.min(left, 0));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                float distance = Math.abs(left);
                if (swipeBackListener != null) {
                    swipeBackListener.onViewPositionChanged(Math.min(1f, distance / finishAnchor), distance / getWidth());
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                int out = dragEdge == DragEdge.LEFT ? getWidth() : -getWidth();
                // The fling speed is ignored, unlike the library, which by default also finishes
                // on a fast fling.
                dragHelper.settleCapturedViewAt(Math.abs(releasedChild.getLeft()) > finishAnchor ? out : 0, 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                View content = getChildAt(0);
                if (state == ViewDragHelper.STATE_IDLE && content != null && Math.abs(content.getLeft()) >= getWidth()) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    /** Fills the space its parent offers, whatever its own layout params say, as the content it wraps is a screen. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    public void setFinishAnchor(float finishAnchor) {
        this.finishAnchor = finishAnchor;
    }

    public void setOnSwipeBackListener(SwipeBackListener listener) {
        swipeBackListener = listener;
    }

    public void setEnablePullToBack(boolean enablePullToBack) {
        this.enablePullToBack = enablePullToBack;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enablePullToBack && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }
}
