/*
 * Keeps the image view square by measuring it against the width's constraint on both axes.
 */
package com.android.travelorange.view.imagecropper

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An ImageView as tall as it is wide.
 */
class SquareImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is resolved from the width spec, so the parent's height limit is never
        // consulted.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
