/*
 * Animates the shown integer towards a new value with a ValueAnimator, writing each intermediate
 * int back as text. The starting point is whatever text the view currently shows, so that text
 * must be empty or a plain integer.
 */
package com.android.travelorange.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Counts its number up (or down) from the one shown to the new one over duration milliseconds.
 */
public class NumberAnimTextView extends AppCompatTextView {

    private long duration;

    public NumberAnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void notifyNum(String number) {
        // Empty text counts as 0. Any other non-integer text, such as "1,200", makes parseInt
        // throw, and so does a non-integer argument.
        int from = getText().length() == 0 ? 0 : Integer.parseInt(getText().toString());
        // duration starts at 0, which jumps straight to the new value. For example, going from 5
        // to 10 over 500 ms shows the ints in between as frames arrive.
        ValueAnimator animator = ValueAnimator.ofInt(from, Integer.parseInt(number)).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }
}
