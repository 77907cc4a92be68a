/*
 * A pull-to-refresh header that shows a frame animation. Its opacity follows the pull distance
 * while the user drags, and its frames play during refresh. When refresh completes, the hook
 * installed by setPtrFrameLayout holds the layout back until a 200 ms fade-out finishes, then
 * resumes it. onUIReset hides the view and stops the frames for the next cycle.
 */
package com.garbelor.guide.question.view.recyclerview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.garbelor.guide.question.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.PtrUIHandlerHook;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class OrangeRefreshHeader extends AppCompatImageView implements PtrUIHandler {

    private float mScale = 1.0f;

    @Override
    public void invalidateDrawable(@NonNull Drawable dr) {
        // Frame changes of the background redraw the whole view, and other drawables go through
        // the normal path.
        if (dr == getBackground()) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    /**
     * Fades the image from alpha 255 to 0; e.g. interpolatedTime 0.5 gives mScale 0.5 and alpha
     * 127.
     */
    public final Animation mScaleAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            mScale = 1f - interpolatedTime;
            getDrawable().setAlpha((int) (mScale * 255));
            invalidate();
        }
    };

    public OrangeRefreshHeader(Context context) {
        this(context, null);
    }

    public OrangeRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The resource must be an AnimationDrawable for this cast and the later start()/stop()
        // casts to hold. The callback lets each frame change redraw this view.
        AnimationDrawable mDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.loading_orange_anim_list_1);
        mDrawable.setCallback(this);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setImageDrawable(mDrawable);
    }

    /**
     * Must be called for the fade to run on completion. When the layout runs the hook, it starts
     * the fade, and the layout only continues once onAnimationEnd calls resume().
     */
    public void setPtrFrameLayout(PtrFrameLayout layout) {
        final PtrUIHandlerHook mPtrUIHandlerHook = new PtrUIHandlerHook() {
            @Override
            public void run() {
                startAnimation(mScaleAnimation);
            }
        };
        mScaleAnimation.setDuration(200);
        mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPtrUIHandlerHook.resume();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.setRefreshCompleteHook(mPtrUIHandlerHook);
    }

    /**
     * Scale is put back to 1 so the next pull starts at full size.
     */
    public void onUIReset(PtrFrameLayout frame) {
        setVisibility(View.INVISIBLE);
        mScale = 1f;
        ((AnimationDrawable) getDrawable()).stop();

        setScaleX(mScale);
        setScaleY(mScale);
    }

    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    public void onUIRefreshBegin(PtrFrameLayout frame) {
        ((AnimationDrawable) getDrawable()).start();
    }

    public void onUIRefreshComplete(PtrFrameLayout frame) {
        ((AnimationDrawable) getDrawable()).stop();
    }

    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        setVisibility(View.VISIBLE);

        // The percent is capped at 1, so over-pulling keeps full opacity; e.g. percent 0.4 gives
        // alpha 102.
        final float percent = Math.min(1f, ptrIndicator.getCurrentPercent());

        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            //随手势下拉时改变view的透明度
            getDrawable().setAlpha((int) (255 * percent));
        }

    }

}
