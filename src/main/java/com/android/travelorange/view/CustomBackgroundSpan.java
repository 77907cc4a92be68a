/*
 * Measures its text plus padding and paints it over a filled rounded rectangle. draw reuses
 * getSize for the rectangle's width, fills from the line's top to its bottom in the span color,
 * then restores the paint's color and draws the text inset by radius.
 */
package com.android.travelorange.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on a rounded rectangle of the given color; radius is also the side padding.
 */
public class CustomBackgroundSpan extends ReplacementSpan {

    private final int color;
    private final int radius;

    public CustomBackgroundSpan(int color, int radius) {
        this.color = color;
        this.radius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // For example, text measuring 40.4 px with radius 6 takes 40 + 12 = 52 px.
        return Math.round(paint.measureText(text, start, end)) + 2 * radius;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textColor = paint.getColor();
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(x, top, x + getSize(paint, text, start, end, null), bottom), radius, radius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + radius, y, paint);
    }
}
