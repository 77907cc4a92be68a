/*
 * A FrameLayout whose height follows its width by the ratio given in the RatioView attributes,
 * with children measured to that box. setUseRatio(false) switches back to normal FrameLayout
 * measurement.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garbelor.guide.question.R;

// 宽高比frameview
public class RatioFrameLayout extends FrameLayout{

    /**
     * A ratio of 0, which is the default when the attribute is missing, turns the ratio sizing
     * off.
     */
    int widthRatio, heightRatio;
    boolean useRatio = true;

    public RatioFrameLayout(Context context) {
        this(context, null);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // RatioView 属性下标: 1 为宽比, 0 为高比
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        widthRatio = a.getInteger(1, 0);
        heightRatio = a.getInteger(0, 0);
        a.recycle();
    }

    public void setUseRatio(boolean useRatio) {
        this.useRatio = useRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        if(heightRatio != 0 && widthRatio != 0 && useRatio){
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            // Only the width spec's size is used and the height spec is ignored; for example,
            // 300px width at 4:3 gives 300 / 4 × 3 = 225px height.
            float ratio=1.0f*widthSize/widthRatio;
            int mHeight=(int) (ratio*heightRatio);

            /* 重新测量子  view 垮大尺寸的问题 */
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
            int childHeightMeasureSpec =  MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);
            // Children get EXACTLY specs for the ratio box rather than the specs the parent passed
            // in.
            measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);

            setMeasuredDimension(widthSize, mHeight);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
