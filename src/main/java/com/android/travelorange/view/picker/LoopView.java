/*
 * Draws a vertical wheel of strings and lets the user drag it or tap it to change which entry sits
 * in the centre row. selectedItem is the index at rest, and totalScrollY is the pixel offset
 * dragged past it. onDraw renders seven rows around their sum, and settle folds the offset back
 * into selectedItem by rounding to whole rows. A handler on the main looper redraws on every
 * message, and a message of 2000 settles first. With looping off, indexes and drags are held to
 * the ends of the list.
 */
package com.android.travelorange.view.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A wheel of text items; the item in the middle row is the selected one. An item is
 * lineSpacingMultiplier * textHeight pixels tall, and totalScrollY is the scroll in pixels away from
 * the selected item.
 */
public class LoopView extends View {

    /**
     * With 2.0, each row is twice the font's ascent-to-descent height.
     */
    float lineSpacingMultiplier = 2.0F;
    int textHeight;
    /**
     * A finger moving up lowers rawY and adds to this value, so a positive value means the wheel
     * has moved toward later items.
     */
    int totalScrollY;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 2000: MyTimerTask reached its target, which becomes the selected item.
            if (msg.what == 2000) {
                settle();
            }
            invalidate();
        }
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> arrayList = new ArrayList<>();
    /**
     * In loop mode this can grow past the list or go below zero; index wraps it when it is read.
     */
    private int selectedItem;
    private boolean loop = true;
    private float lastY;
    private float downY;
    private Timer timer;

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative in font metrics, so subtracting it from descent gives the full glyph
        // height.
        textHeight = paint.getFontMetricsInt().descent - paint.getFontMetricsInt().ascent;
    }

    static int getSelectItem(LoopView loopView) {
        return loopView.selectedItem;
    }

    public void setArrayList(List<String> list) {
        arrayList = list;
        invalidate();
    }

    public void setCurrentItem(int item) {
        selectedItem = clamp(item);
        totalScrollY = 0;
        invalidate();
    }

    public void setNotLoop() {
        loop = false;
    }

    public String getCurrentItemValue() {
        return arrayList.get(index(selectedItem));
    }

    private int index(int item) {
        int n = arrayList.size();
        // Loop mode wraps negative values too. With 12 items, -1 gives (-1 % 12 + 12) % 12 = 11.
        // Without looping, the value is pinned to 0 or n - 1.
        return loop ? (item % n + n) % n : Math.max(0, Math.min(n - 1, item));
    }

    private int clamp(int item) {
        return loop ? item : index(item);
    }

    private void settle() {
        // Example: with textHeight 20 and multiplier 2, a row is 40 px. A 70 px scroll rounds 1.75
        // up to 2, so the selection moves two rows forward, clamped when not looping.
        selectedItem = clamp(selectedItem + Math.round(totalScrollY / (lineSpacingMultiplier * textHeight)));
        totalScrollY = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (lineSpacingMultiplier * textHeight * 5), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = lineSpacingMultiplier * textHeight;
        float centerY = getHeight() / 2F;
        // The cast truncates toward zero. On 40 px rows, a 70 px scroll gives offset 1 and a
        // remainder of 30 px, which shifts every row up by 30 px.
        int offset = (int) (totalScrollY / itemHeight);
        float remainder = totalScrollY - offset * itemHeight;
        paint.setColor(0xFFDCDCDC);
        // The two lines frame the middle row, one row tall and centred on the view.
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
        // Seven rows, three on each side of the centre, cover the five visible rows plus the
        // partial rows entering at the edges. The loop draws nothing on an empty list.
        for (int i = -3; i <= 3 && !arrayList.isEmpty(); i++) {
            int item = selectedItem + offset + i;
            if (!loop && (item < 0 || item >= arrayList.size())) {
                continue;
            }
            float y = centerY + i * itemHeight - remainder;
            // Only the row within half a row of the centre gets the dark colour.
            paint.setColor(Math.abs(y - centerY) < itemHeight / 2 ? 0xFF333333 : 0xFFAFAFAF);
            // The baseline is the row's centre y plus half the text height minus the descent,
            // which centres the glyphs vertically.
            canvas.drawText(arrayList.get(index(item)), getWidth() / 2F, y + textHeight / 2F - paint.getFontMetricsInt().descent, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any tap animation still running from an earlier tap.
                if (timer != null) {
                    timer.cancel();
                }
                lastY = downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                totalScrollY += lastY - event.getRawY();
                lastY = event.getRawY();
                if (!loop) {
                    // Without looping, the drag stops at the ends. From selectedItem 3, it can go
                    // back at most 3 rows and forward at most size - 1 - 3 rows, measured in
                    // pixels.
                    totalScrollY = (int) Math.max(-selectedItem * lineSpacingMultiplier * textHeight, Math.min((arrayList.size() - 1 - selectedItem) * lineSpacingMultiplier * textHeight, totalScrollY));
                }
                invalidate();
                break;
            default:
                // This branch also runs on a cancel. The drag is always settled to a whole row
                // first.
                settle();
                invalidate();
                // A tap scrolls the tapped row into the middle.
                if (Math.abs(event.getRawY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    timer = new Timer();
                    // The tap's distance from the centre, in rows, picks the target. A tap one row
                    // below the centre aims at selectedItem + 1. The task is scheduled at once and
                    // repeats every 10 ms.
                    timer.schedule(new MyTimerTask(this, clamp(selectedItem + Math.round((event.getY() - getHeight() / 2F) / (lineSpacingMultiplier * textHeight))), timer), 0, 10);
                }
                break;
        }
        return true;
    }
}
