/*
 * Shared Glide request and transition presets, built once when the class loads, so screens apply
 * the same image treatments without rebuilding options each time.
 */
package com.garbelor.guide.question.utils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.Candy;

public class GlideOptions {

    /**
     * The cross-fade lasts 200 milliseconds.
     */
    public static final DrawableTransitionOptions CrossFade = new DrawableTransitionOptions().crossFade(200);

    public static final RequestOptions CenterCrop = new RequestOptions().centerCrop();

    public static final RequestOptions Circle = new RequestOptions().centerCrop().circleCrop();

    public static final RequestOptions Origin = new RequestOptions()
            .dontAnimate()
            .centerCrop()
            .dontTransform()
            .placeholder(android.R.color.transparent)
            .priority(Priority.NORMAL);

    /**
     * transform is called after dontTransform, so the rounded-corner transformation is the one in
     * effect; the radius is computed once, at class load, from Candy.INSTANCE.convertDpToPx(12).
     */
    public static final RequestOptions Rounded_12 = new RequestOptions()
            .dontAnimate()
            .dontTransform()
            .placeholder(android.R.color.transparent)
            .priority(Priority.NORMAL)
            .transform(new RoundedCorners(Candy.INSTANCE.convertDpToPx(12)));

    /**
     * CenterCrop then RoundedCorners run in that order, so the corners are cut on the already
     * cropped bitmap.
     */
    public static final RequestOptions CenterCrop_Rounded_6 = new RequestOptions()
            .centerCrop()
            .placeholder(android.R.color.transparent)
            .priority(Priority.NORMAL)
            .transform(new CenterCrop(), new RoundedCorners(Candy.INSTANCE.convertDpToPx(6)));

}
