/*
 * Smoothly scrolls a RecyclerView so that the target item lines up with the top of the list,
 * taking the scroll direction from the given LinearLayoutManager.
 */
package com.android.travelorange.view.recyclerview;

import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;

public class TopSnappedSmoothScroller extends LinearSmoothScroller {
    private final LinearLayoutManager linearLayoutManager;

    public TopSnappedSmoothScroller(@NonNull Context context, @NonNull LinearLayoutManager linearLayoutManager) {
        super(context);
        this.linearLayoutManager = linearLayoutManager;
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        // Delegating lets the scroller find which way to move even when the target item is not
        // laid out yet.
        return linearLayoutManager.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int getVerticalSnapPreference() {
        // Aligns the item's top edge with the list's top, rather than scrolling only until the
        // item becomes visible.
        return LinearSmoothScroller.SNAP_TO_START;
    }
}
