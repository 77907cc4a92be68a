/*
 * Hooks GridLayoutManager's measuring step to cap the wrapped height at maxDisplayRow rows. It
 * shrinks the children's bounds by rows kept over rows laid out before the normal measurement
 * runs.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;

/**
 * A GridLayoutManager that wraps its content, at most maxDisplayRow rows high when that is set.
 */
public class WrappableGridLayoutManager extends GridLayoutManager {

    private int maxDisplayRow;

    public WrappableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public void setMaxDisplayRow(int maxDisplayRow) {
        this.maxDisplayRow = maxDisplayRow;
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int wSpec, int hSpec) {
        int rows = (getChildCount() + getSpanCount() - 1) / getSpanCount();
        if (maxDisplayRow > 0 && rows > maxDisplayRow) {
            // For example, 10 children in 3 spans make 4 rows. With maxDisplayRow 2 and bounds 400
            // px tall, the bottom becomes top + 200. A value of 0 leaves the cap off.
            childrenBounds.bottom = childrenBounds.top + childrenBounds.height() * maxDisplayRow / rows;
        }
        super.setMeasuredDimension(childrenBounds, wSpec, hSpec);
    }
}
