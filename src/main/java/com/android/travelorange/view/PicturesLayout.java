/*
 * Creates one ImageView per thumbnail, loads each through Glide, and places them in a square-cell
 * grid with gaps of about 3 dp. set() rebuilds the children and the index-to-view map together.
 * All children share one click handler, which hands the tapped view, that map and the full-size
 * list to the Callback.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.travelorange.utils.GlideOptions;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Shows thumbnails in a grid of square cells, three a row; a tap on one hands the thumbnail views
 * and the full-size list to the Callback.
 */
public class PicturesLayout extends ViewGroup implements View.OnClickListener {

    public interface Callback {
        void onThumbPictureClick(ImageView i, SparseArray<ImageView> imageGroupList, List<Uri> urlList);
    }

    private static final int COLUMNS = 3;
    private final int space;
    private final SparseArray<ImageView> imageViews = new SparseArray<>();
    private List<Uri> originList;
    private Callback callback;

    public PicturesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is 3 dp rounded to pixels, for example 9 px at density 3.0.
        space = Math.round(3 * getResources().getDisplayMetrics().density);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void set(List<Uri> thumbList, List<Uri> originList) {
        this.originList = originList;
        // Old children and map entries are cleared first, so calling set again replaces the grid
        // instead of appending. The map's keys match positions in thumbList.
        removeAllViews();
        imageViews.clear();
        for (int i = 0; i < thumbList.size(); i++) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(this);
            addView(image);
            imageViews.put(i, image);
            Glide.with(getContext()).load(thumbList.get(i)).apply(GlideOptions.CenterCrop).into(image);
        }
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onThumbPictureClick((ImageView) v, imageViews, originList);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Cells take equal shares of the width left after two gaps. For example, 300 px with 9 px
        // gaps gives (300 - 18) / 3 = 94 px squares.
        int cell = MeasureSpec.makeMeasureSpec((width - space * (COLUMNS - 1)) / COLUMNS, MeasureSpec.EXACTLY);
        measureChildren(cell, cell);
        // Rounding up, 4 pictures need 2 rows. The height is rows times (cell + gap) minus one
        // gap, so 2 * 103 - 9 = 197. No pictures gives 0. The height spec is not consulted.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        setMeasuredDimension(width, rows == 0 ? 0 : rows * (MeasureSpec.getSize(cell) + space) - space);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With the numbers above, the fifth child (i = 4) lands in column 1, row 1, at left
            // 103 and top 103.
            int left = i % COLUMNS * (child.getMeasuredWidth() + space);
            int top = i / COLUMNS * (child.getMeasuredHeight() + space);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
