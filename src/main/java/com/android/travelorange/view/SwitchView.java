/*
 * A self-drawn pill switch sized 50 by 30 dp unless the layout fixes another size. The opened flag
 * starts from android:checked in XML. It decides the track color and which end the knob is drawn
 * at, and it changes through setOpened, or through a tap when no listener is set.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap flips it, unless an OnStateChangedListener is set: then the tap only
 * asks the listener, which calls toggleSwitch once the change is done.
 */
public class SwitchView extends View {

    public interface OnStateChangedListener {
        void toggleToOn(SwitchView view);

        void toggleToOff(SwitchView view);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean opened;
    private OnStateChangedListener listener;

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // attrs is read directly, so this view must be inflated with a non-null attribute set.
        // Without the attribute it starts off.
        opened = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checked", false);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    /**
     * Only redraws through setOpened and calls no listener method, so a listener confirming a
     * change does not trigger another request.
     */
    public void toggleSwitch(boolean opened) {
        setOpened(opened);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // With a listener, the state is left unchanged and the listener is told which way the tap
        // asks to go.
        if (listener == null) {
            setOpened(!opened);
        } else if (opened) {
            listener.toggleToOff(this);
        } else {
            listener.toggleToOn(this);
        }
        // super.performClick still runs, so any OnClickListener and the accessibility click event
        // fire as usual.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default size under wrap_content and yields to exact sizes. At
        // density 3 the default is 150 by 90 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height makes the ends semicircular. The knob is centred r from the
        // left or right edge and is 2 dp smaller, leaving a ring of track color around it.
        float r = getHeight() / 2F;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(opened ? 0xFFFFD100 : 0xFFE3E3E3);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(opened ? getWidth() - r : r, r, r - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
