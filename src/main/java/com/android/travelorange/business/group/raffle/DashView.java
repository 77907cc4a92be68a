/*
 * Draws a horizontal dashed line as filled rectangles that span the view's full height. Dash
 * length, gap and color come from XML attributes, defaulting to 3dp and black. onSizeChanged
 * records the size, and onDraw spreads the dashes across that width.
 */
package com.android.travelorange.business.group.raffle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

/**
 * 虚线View
 * <p>
 * Description: 用法：
 * <pre>
 *  <com.android.travelorange.business.group.raffle.DashView
 *          android:id="@+id/vLine"
 *          android:layout_width="0dp"
 *          android:layout_height="0.5dp"
 *          android:background="@color/black48"
 *          app:dash_gap="5dp"
 *          app:dash_color="@color/grey90"
 *          app:dash_width="10dp"/>
 * </pre>
 */
public class DashView extends View {
    private final Paint paint = new Paint();
    private int mWidth;
    private int mHeight;

    private int dashGap;
    private int dashWidth;

    public DashView(Context context) {
        // With null attrs, every styled attribute falls back to its default.
        this(context, null);
    }

    public DashView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        int defValue = Candy.INSTANCE.convertDpToPx(3);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashView);
        final int dashColor = typedArray.getColor(R.styleable.DashView_dash_color, Color.BLACK);
        dashGap = typedArray.getDimensionPixelSize(R.styleable.DashView_dash_gap, defValue);
        dashWidth = typedArray.getDimensionPixelSize(R.styleable.DashView_dash_width, defValue);
        // The TypedArray is recycled once its values are read, as TypedArray requires.
        typedArray.recycle();

        paint.setColor(dashColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 重新计算间隔，使虚线两端与View边缘对齐
        int dashCount = mWidth / (dashWidth + dashGap);
        // A single dash has no gap to spread, so it sits at the left edge; with zero dashes
        // nothing is drawn.
        float newGap = dashCount > 1 ? (mWidth - dashWidth * dashCount) * 1f / (dashCount - 1) : 0;

        for (int i = 0; i < dashCount; i++) {
            canvas.drawRect(0 + (newGap + dashWidth) * i,
                    0,
                    (newGap + dashWidth) * i + dashWidth,
                    mHeight,
                    paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for onDraw, which takes its width and height from these fields.
        mWidth = w;
        mHeight = h;
    }
}
