/*
 * A ScrollView that reports its scroll position to a listener during touches and after the finger
 * lifts while the content is still moving. It can also cap its height with a maxHeight attribute.
 * On ACTION_UP it posts a message to a handler that reads getScrollY every 5ms, reports each
 * reading and posts again while the value keeps changing.
 */
package com.garbelor.guide.question.view;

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

/** 引入了{@link OnScrollListener}，当手指离开屏幕后依然调用{@code onScroll}*/
public class ScrollView2 extends ScrollView{
	
	/** 监听滚动 */
	public interface OnScrollListener{
		void onScroll(int y);
	}

	private OnScrollListener onScrollListener;
	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}
	/**
	 * The last reported scroll position; the touch handler and the polling handler share it to
	 * tell when movement has stopped.
	 */
	private int lastScrollY;
	private final MessageHandler handler = new MessageHandler(this);
	private static class MessageHandler extends Handler{
		/**
		 * Held weakly so pending messages do not keep the view alive; if the view is gone, polling
		 * ends.
		 */
		private final WeakReference<ScrollView2> mHolder;
		MessageHandler(ScrollView2 view){
			mHolder = new WeakReference<>(view);
		}
		@Override
		public void handleMessage(Message msg) {
			ScrollView2 view = mHolder.get();
			if(view==null) return;
			int scrollY=view.getScrollY();
			// For example, readings of 120 then 135 post another check; a second 135 stops the
			// polling, though that final value is still reported.
			if(view.lastScrollY!=scrollY){
				view.lastScrollY=scrollY;
				sendMessageDelayed(obtainMessage(), 5);
			}
			if(view.onScrollListener!=null){
				view.onScrollListener.onScroll(scrollY);
			}
		}
	}

	public ScrollView2(Context context) {
		this(context, null);
	}

	public ScrollView2(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		// 获取属性, 下标 0 为最大高度
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollView2);
		// A default of -1 means no height cap.
		maxHeight = a.getDimensionPixelSize(0 ,-1);
		a.recycle();
	}



	@Override
	public boolean onTouchEvent(MotionEvent ev) {

        if (onScrollListener != null) {
            // Each touch event reports the current position and resets the baseline the polling
            // compares against.
            onScrollListener.onScroll(lastScrollY = getScrollY());
        }

        switch(ev.getAction()){
            case MotionEvent.ACTION_UP:
                handler.sendMessageDelayed(handler.obtainMessage(), 5);
                break;

        }
		return super.onTouchEvent(ev);
	}

    private final int maxHeight;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child will resize itself if it is larger than the size we want
        // to be, so get its maximum size.
        int newHeight = heightMeasureSpec;

        // The spec is replaced only when the offered size exceeds maxHeight, and it then becomes
        // AT_MOST maxHeight whatever its original mode. For example, 800 offered with a cap of 500
        // becomes at most 500, while an offer of 300 passes unchanged.
        if (maxHeight >= 0) {
            int defaultSize = MeasureSpec.getSize(heightMeasureSpec);
            if(defaultSize > maxHeight){
                newHeight = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, newHeight);
    }
}
