/*
 * Shows a combo count as a row of digit images and animates it. refresh splits the count into up
 * to five decimal digits, sets an image for each used place and hides the unused places with
 * alpha. It then runs a fade-in that slides in from the right, followed after a pause by a
 * fade-out that slides left. Both animators are kept in fields so releaseAnimator can cancel them
 * before every new run and when the view is detached. The view is hidden at its rest position each
 * time one is released.
 */
package com.android.travelorange.business.question;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.travelorange.Candy;
import com.garbelor.guide.question.R;

public class ComboView extends LinearLayout {

    /**
     * vTail shows the ones digit, and v2 to v5 show the tens through ten-thousands places in that
     * order.
     */
    private final ImageView vTail;
    private final ImageView v2;
    private final ImageView v3;
    private final ImageView v4;
    private final ImageView v5;

    /**
     * Images for the digits 0–9, indexed by the digit's value, used for every place except the
     * ones place. vTail draws from numTail instead.
     */
    private final int[] num = new int[] {
            R.mipmap.combo_0,
            R.mipmap.combo_1,
            R.mipmap.combo_2,
            R.mipmap.combo_3,
            R.mipmap.combo_4,
            R.mipmap.combo_5,
            R.mipmap.combo_6,
            R.mipmap.combo_7,
            R.mipmap.combo_8,
            R.mipmap.combo_9};

    private final int[] numTail = new int[] {
            R.mipmap.combo_0s,
            R.mipmap.combo_1s,
            R.mipmap.combo_2s,
            R.mipmap.combo_3s,
            R.mipmap.combo_4s,
            R.mipmap.combo_5s,
            R.mipmap.combo_6s,
            R.mipmap.combo_7s,
            R.mipmap.combo_8s,
            R.mipmap.combo_9s};



    private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2f);
    /**
     * transX is a horizontal distance. Fade-in starts 36dp (0.6 × 60dp) right of
     * rest, and fade-out ends 60dp to the left.
     */
    private final int transX = Candy.INSTANCE.convertDpToPx(60);
    /**
     * animator1 runs the fade-in; animator2 is created only when animator1 ends. Both are null
     * again after releaseAnimator.
     */
    private ValueAnimator animator1;
    private ValueAnimator animator2;

    public ComboView(Context context) {
        this(context, null);
    }

    public ComboView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater
                .from(context)
                .inflate(R.layout.view_combo, this);
        vTail = findViewById(R.id.vTail);
        v2 = findViewById(R.id.v2);
        v3 = findViewById(R.id.v3);
        v4 = findViewById(R.id.v4);
        v5 = findViewById(R.id.v5);
    }

    /**
     * A count of 1 or less changes nothing and starts no animation. Counts above 99999 are clamped
     * so that five image views are always enough.
     */
    public void refresh(int combo) {
        // 连击率达到可以展示的标准
        if (combo > 1){
            // 连击数修复
            if (combo > 99999){
                combo = 99999;
            }
            // Each branch sets alpha 1 on the places it uses and alpha 0 on the rest, so hidden
            // places still keep their layout space. For example, 347 gives vTail numTail[7], v2
            // num[347/10%10] = num[4] and v3 num[347/100] = num[3].
            if (combo < 10){
                vTail.setAlpha(1.0f);
                v2.setAlpha(0.0f);
                v3.setAlpha(0.0f);
                v4.setAlpha(0.0f);
                v5.setAlpha(0.0f);
                vTail.setImageResource(numTail[combo]);
            }
            else if (combo < 100){
                vTail.setAlpha(1.0f);
                v2.setAlpha(1.0f);
                v3.setAlpha(0.0f);
                v4.setAlpha(0.0f);
                v5.setAlpha(0.0f);
                vTail.setImageResource(numTail[combo%10]);
                v2.setImageResource(num[combo/10]);
            }
            else if (combo < 1000){
                vTail.setAlpha(1.0f);
                v2.setAlpha(1.0f);
                v3.setAlpha(1.0f);
                v4.setAlpha(0.0f);
                v5.setAlpha(0.0f);
                vTail.setImageResource(numTail[combo%10]);
                v2.setImageResource(num[combo/10%10]);
                v3.setImageResource(num[combo/100]);
            }
            else if (combo < 10000){
                vTail.setAlpha(1.0f);
                v2.setAlpha(1.0f);
                v3.setAlpha(1.0f);
                v4.setAlpha(1.0f);
                v5.setAlpha(0.0f);
                vTail.setImageResource(numTail[combo%10]);
                v2.setImageResource(num[combo/10%10]);
                v3.setImageResource(num[combo/100%10]);
                v4.setImageResource(num[combo/1000]);
            }
            else{
                vTail.setAlpha(1.0f);
                v2.setAlpha(1.0f);
                v3.setAlpha(1.0f);
                v4.setAlpha(1.0f);
                v5.setAlpha(1.0f);
                vTail.setImageResource(numTail[combo%10]);
                v2.setImageResource(num[combo/10%10]);
                v3.setImageResource(num[combo/100%10]);
                v4.setImageResource(num[combo/1000%10]);
                v5.setImageResource(num[combo/10000]);
            }
            startAnimator();
        }
    }

    private void startAnimator(){
        // Cancels any run in progress and resets alpha and translation to 0, so every refresh
        // restarts from the hidden state.
        releaseAnimator();
        animator1 = ValueAnimator.ofFloat(0, 1f);
        animator1.setDuration(500);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float p = (float) animation.getAnimatedValue();
                setAlpha(p);
                // Alpha and offset share the same progress p. At p=0.5 the view is half
                // transparent and sits 0.3 × transX to the right of rest.
                setTranslationX(transX*0.6f*(1-p));
            }
        });
        animator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Built only after the fade-in ends. The count holds for 1000ms, then fades out
                // over 500ms while moving left by transX.
                animator2 = ValueAnimator.ofFloat(0, 1f);
                animator2.setStartDelay(1000);
                animator2.setInterpolator(decelerateInterpolator);
                animator2.setDuration(500);
                animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float p = (float) animation.getAnimatedValue();
                        // Mirrors the fade-in. At p=0.5, alpha is 0.5 and the offset is -0.5 ×
                        // transX. The decelerate interpolator with factor 2 puts most of the
                        // movement early in the 500ms.
                        setAlpha(1-p);
                        setTranslationX(-transX*p);
                    }
                });
                animator2.start();
            }
        });
        animator1.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Logs the current alpha and horizontal translation on every draw.
        Candy.INSTANCE.logd("onDraw alpha" + getAlpha() + " ### transX:" + getTranslationX());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Puts the pivot at the center for any scale or rotation applied to the view. The alpha
        // and translation set in this class do not use it.
        setPivotX(w/2);
        setPivotY(h/2);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both animations on detach, so their listeners no longer set properties on a view
        // that is off screen.
        releaseAnimator();
    }

    /**
     * Cancels and drops both animators, then leaves the view fully transparent at translation 0.
     */
    private void releaseAnimator(){
        if (animator1 != null){
            animator1.cancel();
            animator1 = null;
        }
        if (animator2 != null){
            animator2.cancel();
            animator2 = null;
        }
        setAlpha(0f);
        setTranslationX(0f);
    }
}
