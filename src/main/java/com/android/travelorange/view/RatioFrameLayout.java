/*
 * Sizes a frame so that its height follows its width by a fixed ratio read from layout attributes,
 * and makes each visible child fill that size exactly. The constructor reads both ratio parts
 * once. onMeasure uses them unless either part is zero or ratio use is switched off, and in those
 * cases it falls back to normal frame measuring.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garbelor.guide.question.R;

public class RatioFrameLayout extends FrameLayout {

    /**
     * 控制是否使用比例，如果不使用比例，则使用正常的FrameLayout布局
     */
    boolean useRatio = true;

    /**
     * Zero is the default when the attribute is absent, and it turns ratio sizing off.
     */
    int widthRatio;
    int heightRatio;

    public RatioFrameLayout(Context context) {
        this(context, null);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        widthRatio = t.getInteger(3, 0);
        heightRatio = t.getInteger(1, 0);

        t.recycle();
    }

    public boolean getUseRatio() { return useRatio; }

    public void setUseRatio(boolean useRatio) {
        this.useRatio = useRatio;
        // requestLayout makes the switch apply on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (heightRatio == 0 || widthRatio == 0 || !useRatio) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Float math keeps the fraction until the final cast: a width of 1080 at 16:9 gives
            // 1080 / 16 * 9 = 607.5, which is truncated to 607.
            int height = (int) (width * 1.0f / widthRatio * heightRatio);

            //get child view , and auto fill the RatioFrameLayout
            final int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE) {
                    measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
