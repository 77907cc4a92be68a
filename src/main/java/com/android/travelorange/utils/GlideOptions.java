package com.android.travelorange.utils;

import com.android.travelorange.Candy;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Preset Glide request and transition options shared by image loads. Each field is built once,
 * when the class is first loaded.
 */
public class GlideOptions {

    /**
     * 默认过渡策略
     */
    public static final DrawableTransitionOptions CrossFade = new DrawableTransitionOptions().crossFade(200);

    /**
     * 居中裁剪
     */
    public static final RequestOptions CenterCrop = new RequestOptions().centerCrop();

    /**
     * 圆形裁剪
     */
    public static final RequestOptions Circle = new RequestOptions().centerCrop().circleCrop();

    /**
     * 不变换 不执行动画
     */
    public static final RequestOptions Origin = new RequestOptions().dontAnimate()
            .centerCrop()
            .dontTransform()
            .placeholder(android.R.color.transparent).priority(Priority.NORMAL);

    /**
     * 圆角
     */
    public static final RequestOptions Rounded_12 = new RequestOptions().dontAnimate()
            .dontTransform()
            .placeholder(android.R.color.transparent).priority(Priority.NORMAL)
            .transform(new RoundedCorners(Candy.INSTANCE.convertDpToPx(12)));


    /**
     * 居中裁剪-圆角
     */
    public static final RequestOptions CenterCrop_Rounded_6 = new RequestOptions().centerCrop()
            .placeholder(android.R.color.transparent).priority(Priority.NORMAL)
            .transform(new MultiTransformation<>(new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    new RoundedCorners(Candy.INSTANCE.convertDpToPx(6))));
}
