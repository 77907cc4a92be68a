/*
 * Computes offsets around each item from its position and the span count, and paints the gaps.
 * Every column gets the same total left-plus-right inset, which keeps columns equal in width. Gaps
 * between items equal space, and outer gaps equal edgeSpace. The setters convert dp to pixels when
 * called and return this for chaining.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space (dp) between the items of a vertical list or grid and edgeSpace (dp) around them, all
 * columns keeping the same width, and fills both with spaceColor (transparent by default).
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final float density;
    private float space;
    private float edgeSpace;
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();

    public SpaceItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Color 0 is fully transparent, so the gaps stay invisible until setSpaceColor is called.
        paint.setColor(0);
    }

    public SpaceItemDecoration setSpace(float dp) {
        space = dp * density;
        return this;
    }

    public SpaceItemDecoration setEdgeSpace(float dp) {
        edgeSpace = dp * density;
        return this;
    }

    public SpaceItemDecoration setSpaceColor(int color) {
        paint.setColor(color);
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any layout manager that isn't a grid counts as one column.
        int n = parent.getLayoutManager() instanceof GridLayoutManager ? ((GridLayoutManager) parent.getLayoutManager()).getSpanCount() : 1;
        int position = parent.getChildAdapterPosition(view);
        int column = position % n;
        // share is each column's total horizontal inset, and each column's left inset moves by
        // space - share. For example, n = 3, edgeSpace 10 and space 6 give share 10.67, lefts 10,
        // 5.33 and 0.67, and rights 0.67, 5.33 and 10. Each gap between columns then sums to 6.
        float share = (2 * edgeSpace + (n - 1) * space) / n;
        float left = edgeSpace + column * (space - share);
        // Row and column come from position and span count alone. The first row gets edgeSpace on
        // top and later rows get space. Only the row holding the last item gets edgeSpace at the
        // bottom.
        outRect.set(Math.round(left), Math.round(position < n ? edgeSpace : space), Math.round(share - left),
                Math.round(position / n == (state.getItemCount() - 1) / n ? edgeSpace : 0));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Four rectangles cover the decorated bounds minus the child: full-width bands above
            // and below, then strips at the child's height to its left and right.
            c.drawRect(bounds.left, bounds.top, bounds.right, child.getTop(), paint);
            c.drawRect(bounds.left, child.getBottom(), bounds.right, bounds.bottom, paint);
            c.drawRect(bounds.left, child.getTop(), child.getLeft(), child.getBottom(), paint);
            c.drawRect(child.getRight(), child.getTop(), bounds.right, child.getBottom(), paint);
        }
    }
}
