/*
 * Smooth-scrolls a RecyclerView to a position, taking the direction from the given
 * LinearLayoutManager and stopping with the target at the top of the list.
 */
package com.garbelor.guide.question.view.recyclerview;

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
        return linearLayoutManager.computeScrollVectorForPosition(targetPosition);
    }

    @Override
    protected int getVerticalSnapPreference() {
        // SNAP_TO_START lines up the target's top edge with the list's top, even when the item is
        // already partly visible.
        return SNAP_TO_START;
    }

}
