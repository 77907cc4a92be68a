/*
 * Draws a two-ring gauge: an outer grey arc with dots at both ends that is always drawn, and, once
 * set supplies values, an inner track, a progress arc sized by current over max, and the title and
 * current/max text. The inner parts fade in, because each onDraw raises valueAlpha by 0.1 and
 * calls invalidate until it reaches 1. Until set is called, max and current stay -1 and only the
 * outer arc appears. onSizeChanged must run first, since every size and position comes from the
 * view width.
 */
package com.android.travelorange.business.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.android.travelorange.App;

public class IntegralView extends View {
    private final Rect textRect = new Rect();
    private final RectF rectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private float edge;
    private float radius;
    private float center;
    private float titleSize;
    private float valueSize;
    /**
     * -1 marks the values as unset; onDraw skips the inner gauge and the text while either is
     * still negative.
     */
    private int max = -1;
    private int current = -1;
    /**
     * Opacity used for the inner gauge and text, from 0 to 1; it starts at 0 and is never reset,
     * so the fade happens only once.
     */
    private float valueAlpha = 0f;

    public IntegralView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Height is three quarters of the width, and the height spec is ignored.
        int heightSize = (int) (widthSize * 0.75f);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        // The same width-based sizes as the experience gauge: w = 520 gives center 260, edge 16
        // and radius about 5.33.
        center = w / 2;
        edge = w / 260f * 8;
        radius = edge / 3;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) App.Companion.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        titleSize = (int) (12.f * dm.scaledDensity + 0.5f);
        valueSize = (int) (19.f * dm.scaledDensity + 0.5f);
    }

    /**
     * max is raised to at least 1 and current to at least 0, but current is not capped at max;
     * onDraw caps the arc instead, while the text still shows the real value.
     */
    public void set(int max, int current) {
        if (max < 1) max = 1;
        if (current < 0) current = 0;

        this.max = max;
        this.current = current;

        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(edge);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF999999);
        rectF.set(edge / 2, edge / 2, mWidth - edge / 2, mWidth - edge / 2);
        canvas.drawArc(rectF, 152, 236, false, paint);
        // paint 'o' to make them seem round at corner.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.rotate(28, center, center);
        canvas.translate(mWidth / 2 - edge / 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(-208, center, center);
        canvas.translate(mWidth / 2 - edge / 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();

        // While the values are unset, this keeps requesting redraws every frame without advancing
        // valueAlpha, so the fade starts on the first frame after set.
        if (max <= 0 || current < 0) {
            if (valueAlpha < 1f) invalidate();
            return;
        }

        // The fade takes about ten frames; the second check keeps float rounding from pushing the
        // alpha past 1.
        if (valueAlpha < 1f) valueAlpha += 0.1f;
        if (valueAlpha > 1f) valueAlpha = 1f;
        paint.setStrokeWidth(edge);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb((int) (255 * valueAlpha), 220, 220, 220));
        // The inner track is inset by 2*edge on each side, so it sits inside the outer arc with a
        // gap of one stroke width between them.
        rectF.set(edge / 2 + edge * 2, edge / 2 + edge * 2, mWidth - edge / 2 - edge * 2, mWidth - edge / 2 - edge * 2);
        canvas.drawArc(rectF, 152, 236, false, paint);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.rotate(28, center, center);
        canvas.translate(mWidth / 2 - edge / 2 - edge * 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(-208, center, center);
        canvas.translate(mWidth / 2 - edge / 2 - edge * 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();

        float fixedCurrent = Math.min(current, max);
        // Scales the value to the 236-degree sweep and truncates it: 30/100 gives 70 degrees, and
        // current 150 with max 100 is capped at the full 236.
        int highLight = (int) (1.0f * fixedCurrent / max * 236);
        // A value too small to reach one whole degree draws no progress arc at all, including its
        // end dots.
        if (highLight > 0) {
            paint.setStrokeWidth(edge);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.argb((int) (255 * valueAlpha), 60, 177, 255));
            rectF.set(edge / 2 + edge * 2, edge / 2 + edge * 2, mWidth - edge / 2 - edge * 2, mWidth - edge / 2 - edge * 2);
            canvas.drawArc(rectF, 152, highLight, false, paint);
            // paint 'o' to make them seem round at corner.
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            canvas.save();
            // The progress starts at 152 degrees (the same as -208), so rotating by highLight-208
            // puts the moving end dot at 152+highLight.
            canvas.rotate(highLight - 208, center, center);
            canvas.translate(mWidth / 2 - edge / 2 - edge * 2, 0);
            canvas.drawCircle(center, center, radius * 1.5f, paint);
            canvas.restore();
            canvas.save();
            canvas.rotate(-208, center, center);
            canvas.translate(mWidth / 2 - edge / 2 - edge * 2, 0);
            canvas.drawCircle(center, center, radius * 1.5f, paint);
            canvas.restore();
        }

        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb((int) (255 * valueAlpha), 80, 80, 80));
        paint.setTextSize(titleSize);
        float titleWidth = calcTextTotalWidth("今日积分", paint);
        canvas.drawText("今日积分", center - titleWidth / 2, center - titleSize, paint);

        paint.setTextSize(valueSize);
        // The width of the whole value string centres the line; current and the separator with max
        // are then drawn in separate colours, current shifted 10 pixels left.
        String valueInfo = current + "/" + max;
        float valueInfoWidth = calcTextTotalWidth(valueInfo, paint);
        paint.setColor(Color.argb((int) (255 * valueAlpha), 60, 177, 255));
        canvas.drawText(String.valueOf(current), center - valueInfoWidth / 2 - 10, center + titleSize * 1.3f, paint);
        paint.setColor(Color.argb((int) (255 * valueAlpha), 170, 170, 170));
        float currentWidth = calcTextTotalWidth(String.valueOf(current), paint);
        canvas.drawText("/" + max, center - valueInfoWidth / 2 + currentWidth, center + titleSize * 1.3f, paint);

        // Keeps the fade going; once valueAlpha reaches 1, later frames stop requesting redraws.
        if (valueAlpha < 1f) invalidate();
    }

    /**
     * Returns the width of the tight glyph bounds from getTextBounds, which is stored in the
     * shared textRect.
     */
    private float calcTextTotalWidth(String text, Paint paint) {
        paint.getTextBounds(text, 0, text.length(), textRect);
        return textRect.width();
    }
}
