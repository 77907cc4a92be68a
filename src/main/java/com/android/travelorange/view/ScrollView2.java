/*
 * Scroll view that reports its vertical offset to one listener and can cap its own height. Each
 * touch event reports the current offset. After the finger lifts, a handler polls every 5 ms and
 * reports on each poll until two polls in a row see the same offset, so the motion is followed
 * until it stops. lastScrollY is shared between the touch path and the handler. A maxHeight
 * attribute, -1 when absent, limits the measured height.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.garbelor.guide.question.R;

import java.lang.ref.WeakReference;

public class ScrollView2 extends ScrollView {
    /**
     * Holds the view only weakly, so pending delayed messages do not keep a detached view alive.
     */
    private final MessageHandler handler = new MessageHandler(this);
    private OnScrollListener onScrollListener;
    private final int maxHeight;

    public ScrollView2(Context context) {
        this(context, null);
    }

    public ScrollView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollView2);
        maxHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    private int lastScrollY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onScrollListener != null) {
            lastScrollY = getScrollY();
            onScrollListener.onScroll(lastScrollY);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxHeight 300, an offered height of 800 becomes AT_MOST 300, while an offered
        // height of 200 passes through unchanged.
        super.onMeasure(widthMeasureSpec, maxHeight >= 0 && MeasureSpec.getSize(heightMeasureSpec) > maxHeight ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<ScrollView2> mHolder;

        MessageHandler(ScrollView2 view) {
            mHolder = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ScrollView2 view = mHolder.get();
            if (view != null) {
                int scrollY = view.getScrollY();
                // An unchanged offset ends the loop, but the listener below still receives that
                // final value.
                if (view.lastScrollY != scrollY) {
                    view.lastScrollY = scrollY;
                    sendMessageDelayed(obtainMessage(), 5);
                }

                if (view.onScrollListener != null) {
                    view.onScrollListener.onScroll(scrollY);
                }
            }
        }
    }

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }
}
