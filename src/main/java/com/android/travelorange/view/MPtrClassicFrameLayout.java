package com.android.travelorange.view;

import android.content.Context;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * A PtrClassicFrameLayout that leaves horizontal swipes to its content (banners, pagers).
 */
public class MPtrClassicFrameLayout extends PtrClassicFrameLayout {

    public MPtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableWhenHorizontalMove(true);
    }
}
