/*
 * Draws an experience gauge: a grey 236-degree track with dots at both ends, 41 tick dots around
 * it coloured by how far current is toward max, and a centred title above a current/max value
 * line. set clamps the values and schedules a redraw. onSizeChanged derives every drawing size
 * from the view width, so onDraw depends on it having run. The value text shrinks in 2-pixel steps
 * until it fits 70% of the width.
 */
package com.android.travelorange.business.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.android.travelorange.App;

public class ExpView extends View {
    private final Rect textRect = new Rect();
    private final RectF rectF = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Separator between current and max in the value line.
     */
    private final String PART_LINE = "/";
    private int mWidth;
    private float edge;
    private float radius;
    private float center;
    private float titleSize;
    private float valueSize;
    private float maxValueWidth;
    /**
     * Defaults shown until set is called.
     */
    private int max = 25000;
    private int current = 21543;

    public ExpView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = (int) (widthSize * 0.75f);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        maxValueWidth = mWidth * 0.7f;
        center = w / 2;
        edge = w / 260f * 8;
        radius = edge / 3;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) App.Companion.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        titleSize = (int) (12.f * dm.scaledDensity + 0.5f);
        valueSize = (int) (19.f * dm.scaledDensity + 0.5f);
    }

    /**
     * max is raised to at least 1 so the division in onDraw never divides by zero, and current is
     * clamped into 0..max.
     */
    public void set(int max, int current) {
        if (max < 1) max = 1;
        if (current < 0) current = 0;
        if (current > max) current = max;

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
        // The stroke is centred on the rect edge, so insetting by edge/2 keeps the full stroke
        // inside the width.
        rectF.set(edge / 2, edge / 2, mWidth - edge / 2, mWidth - edge / 2);
        // Sweeps 236 degrees from 152, so the arc ends at 388, that is 28 degrees, leaving the gap
        // at the bottom.
        canvas.drawArc(rectF, 152, 236, false, paint);
        // paint 'o' to make them seem round at corner.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        // Rotating by 28 and by -208 (the same as 152) puts a filled dot on each arc end, pushed
        // out to the stroke's centre line.
        canvas.rotate(28, center, center);
        canvas.translate(mWidth / 2 - edge / 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();
        canvas.save();
        canvas.rotate(-208, center, center);
        canvas.translate(mWidth / 2 - edge / 2, 0);
        canvas.drawCircle(center, center, radius * 1.5f, paint);
        canvas.restore();

        float fixedCurrent = Math.min(current, max);
        float highLightPercent = (1.0f * fixedCurrent / max);
        // Ticks run from -210 to -210+6*40 = 30 degrees in 6-degree steps; every tenth one is
        // drawn as three dots stepping inward by radius. A tick lights up when the ratio reaches
        // i/40, so with 21543/25000 = 0.8617 ticks 0 through 34 are lit, and none are lit when
        // current is 0.
        for (int i = 0; i < 41; i++) {
            if (i % 10 == 0) {
                if (highLightPercent > 0 && highLightPercent >= (i * 1.0f / 40)) {
                    paint.setColor(0xFFFFD100);
                } else {
                    paint.setColor(0xFFDCDCDC);
                }
                canvas.save();
                canvas.rotate(-210 + 6 * i, center, center);
                canvas.translate(mWidth / 2 - edge * 2 - radius / 2, 0);
                canvas.drawCircle(center, center, radius, paint);
                canvas.translate(-radius, 0);
                canvas.drawCircle(center, center, radius, paint);
                canvas.translate(-radius, 0);
                canvas.drawCircle(center, center, radius, paint);
                canvas.restore();
            } else {
                if (highLightPercent > 0 && highLightPercent >= (i * 1.0f / 40)) {
                    paint.setColor(0xFFFFB100);
                } else {
                    paint.setColor(0xFFDCDCDC);
                }

                canvas.save();
                canvas.rotate(-210 + 6 * i, center, center);
                canvas.translate(mWidth / 2 - edge * 2 - radius / 2, 0);
                canvas.drawCircle(center, center, radius, paint);
                canvas.restore();
            }
        }

        paint.setColor(0xFF505050);
        paint.setTextSize(titleSize);
        float titleWidth = calcTextTotalWidth("当前经验", paint);
        canvas.drawText("当前经验", center - titleWidth / 2, center - titleSize, paint);

        // Leaves the paint at the fitted size, which the width measurement and both drawText calls
        // below then use.
        autoAdjustValueTextSize(valueSize);
        String valueInfo = current + PART_LINE + max;
        float valueInfoWidth = calcTextTotalWidth(valueInfo, paint);
        paint.setColor(0xFFFFB100);
        // current is drawn starting at the left edge of the whole centred value string, offset 10
        // pixels left, and the separator and max follow at the measured width of current.
        canvas.drawText(String.valueOf(current), center - valueInfoWidth / 2 - 10, center + titleSize * 1.3f, paint);
        paint.setColor(0xFFAAAAAA);
        float currentWidth = calcTextTotalWidth(String.valueOf(current), paint);
        canvas.drawText(PART_LINE + max, center - valueInfoWidth / 2 + currentWidth, center + titleSize * 1.3f, paint);
    }

    /**
     * Uses the tight glyph bounds from getTextBounds, not the advance width, and writes into the
     * shared textRect.
     */
    private float calcTextTotalWidth(String text, Paint paint) {
        paint.getTextBounds(text, 0, text.length(), textRect);
        return textRect.width();
    }

    /**
     * Recurses with the size reduced by 2 until the full value string measures no wider than
     * maxValueWidth; 36 pixels wide against a 30-pixel limit would retry at 17 pixels and stop
     * there if that fits.
     */
    private void autoAdjustValueTextSize(float lastSize) {
        paint.setTextSize(lastSize);
        String valueInfo = current + PART_LINE + max;
        float valueInfoWidth = calcTextTotalWidth(valueInfo, paint);
        if (valueInfoWidth > maxValueWidth) {
            autoAdjustValueTextSize(lastSize - 2);
        }
    }
}
