/*
 * An ImageView whose height follows its width by the RatioView ratio; it falls back to normal
 * measurement when either ratio is 0.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.garbelor.guide.question.R;

// 宽高比ImageView
public class RatioImageView extends AppCompatImageView{

    /**
     * Read once in the constructor and never changed afterwards.
     */
    private int widthRatio, heightRatio;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // RatioView 属性下标: 1 为宽比, 0 为高比
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatioView);
        widthRatio = a.getInteger(1, 0);
        heightRatio = a.getInteger(0, 0);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if(heightRatio != 0 && widthRatio != 0){
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            float ratio=1.0f*widthSize/widthRatio;
            // The result is truncated, and the drawable's own size is not considered; for example,
            // 360px at 16:9 gives 202.5, stored as 202.
            int mHeight=(int) (ratio*heightRatio);
            setMeasuredDimension(widthSize, mHeight);
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
