/*
 * Image view whose height is its given width scaled by a ratio from the RatioView attributes. If
 * either ratio part is zero, it measures like a normal image view.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.garbelor.guide.question.R;

public class RatioImageView extends AppCompatImageView{

    private int widthRatio;
    private int heightRatio;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        widthRatio = t.getInteger(3, 0);
        heightRatio = t.getInteger(1, 0);
        t.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio == 0 || widthRatio == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Only the size of the width spec is used, whatever its mode: a width of 600 at 4:3
            // gives 600 / 4 * 3 = 450 pixels tall.
            int height = (int) (width * 1.0f / widthRatio * heightRatio);
            setMeasuredDimension(width, height);
        }
    }
}
