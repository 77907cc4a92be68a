/*
 * Shows a looping frame animation as the pull-to-refresh header of a PtrFrameLayout, driven by the
 * PtrUIHandler callbacks that layout sends. While the user pulls, the image fades in with the pull
 * distance. The frames play from refresh begin until refresh complete. setPtrFrameLayout installs
 * a completion hook that fades the image out over 200 ms before the layout may finish. Reset hides
 * the view and stops the frames. Every callback casts getDrawable() to AnimationDrawable, so the
 * constructor's drawable must stay that type.
 */
package com.android.travelorange.view.recyclerview;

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

public class GuideRefreshHeader extends AppCompatImageView implements PtrUIHandler {
    public GuideRefreshHeader(Context context) {
        this(context, null);
    }

    public GuideRefreshHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        AnimationDrawable mDrawable = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.loading_orange_anim_list_1);
        // Registering this view as the callback sends each frame change through invalidateDrawable
        // below, so the view redraws as frames advance.
        mDrawable.setCallback(this);
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setImageDrawable(mDrawable);
    }

    public void setPtrFrameLayout(PtrFrameLayout frameLayout) {
        // The layout holds back finishing the refresh until this hook's resume() is called, and
        // run() starts the fade-out instead of finishing at once.
        PtrUIHandlerHook mPtrUIHandlerHook = new PtrUIHandlerHook() {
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
                // Resumes only after the fade ends, so the header reaches zero alpha before the
                // layout goes on to complete the refresh.
                mPtrUIHandlerHook.resume();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Without this call there is no hook, and completion proceeds without any fade.
        frameLayout.setRefreshCompleteHook(mPtrUIHandlerHook);
    }

    /**
     * Set by the fade animation and reset to 1 in onUIReset, which applies it as the view's scale.
     */
    private float mScale = 1.0f;

    public final Animation mScaleAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1, so alpha drops from 255 to 0; at 0.5, mScale is
            // 0.5 and alpha is 127.
            mScale = 1 - interpolatedTime;
            getDrawable().setAlpha((int) (255 * mScale));
            invalidate();
        }
    };

    @Override
    public void invalidateDrawable(@NonNull Drawable dr) {
        // Invalidates the whole view for the background and leaves other drawables, such as the
        // animated image, to the default handling.
        if (dr == getBackground()) {
            invalidate();
        } else {
            super.invalidateDrawable(dr);
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Alpha stays at whatever the fade left it until onUIPositionChange sets it again during a
        // pull with status 2.
        setVisibility(View.INVISIBLE);
        mScale = 1.0f;

        AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable();
        animationDrawable.stop();

        setScaleX(mScale);
        setScaleY(mScale);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable();
        animationDrawable.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getDrawable();
        animationDrawable.stop();
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        setVisibility(View.VISIBLE);
        // Clamped so alpha never exceeds 255; a percent of 0.4 gives 102, and pulling past 1.0
        // gives 255.
        float percent = Math.min(1f, ptrIndicator.getCurrentPercent());

        if (status == 2) {
            getDrawable().setAlpha((int) (255 * percent));
        }
    }
}
