/*
 * A five-star rating widget. It inflates a layout holding five image views and may apply a
 * horizontal padding read from a styled attribute. Each tap on an enabled star passes that star's
 * position to set. set clamps the value to 0..5, stores it in currScore and swaps the image
 * resources so that stars up to that position show the pressed image and the rest show the normal
 * one.
 */
package com.android.travelorange.business.live

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.view_score4.view.*

class ScoreView4(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    // Starts at 0 and holds a value in 0..5 after any call to set; assigning it directly does not
    // change the star images.
    var currScore = 0

    init {
        // Inflation must come first, because the padding and the click listeners below reach
        // vScore1..vScore5 from this layout.
        LayoutInflater.from(context).inflate(R.layout.view_score4, this)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioView)
        // Index 0 is the first attribute of the RatioView styleable; the -1 default marks it as
        // absent, so the check below then skips the padding.
        val p = typedArray.getDimensionPixelSize(0, -1)
        // The value is already copied into p, so the array can be recycled before it is used.
        typedArray.recycle()
        if (p >= 0) {
            setItemPadding(p)
        }

        vScore1.setOnClickListener {
            // Taps are ignored while the view is disabled; otherwise each star sets its own
            // position, so the third star gives 3.
            if (isEnabled) set(1)
        }
        vScore2.setOnClickListener {
            if (isEnabled) set(2)
        }
        vScore3.setOnClickListener {
            if (isEnabled) set(3)
        }
        vScore4.setOnClickListener {
            if (isEnabled) set(4)
        }
        vScore5.setOnClickListener {
            if (isEnabled) set(5)
        }
    }

    // Only left and right are padded, with top and bottom zero, so the stars spread apart
    // horizontally.
    private fun setItemPadding(p: Int) {
        vScore1.setPadding(p, 0, p, 0)
        vScore2.setPadding(p, 0, p, 0)
        vScore3.setPadding(p, 0, p, 0)
        vScore4.setPadding(p, 0, p, 0)
        vScore5.setPadding(p, 0, p, 0)
    }

    fun set(s: Int) {
        // Out-of-range input is clamped: set(7) stores 5 and set(-2) stores 0, so the when below
        // always finds a branch.
        currScore = s
        if (currScore < 0) {
            currScore = 0
        } else if (currScore > 5) {
            currScore = 5
        }

        // Each branch writes all five images so no earlier score remains visible: for 3, stars 1
        // to 3 are pressed and 4 and 5 are normal.
        when (currScore) {
            0 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_normal)
                vScore2.setImageResource(R.mipmap.evaluation_star_normal)
                vScore3.setImageResource(R.mipmap.evaluation_star_normal)
                vScore4.setImageResource(R.mipmap.evaluation_star_normal)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            1 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore2.setImageResource(R.mipmap.evaluation_star_normal)
                vScore3.setImageResource(R.mipmap.evaluation_star_normal)
                vScore4.setImageResource(R.mipmap.evaluation_star_normal)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            2 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore3.setImageResource(R.mipmap.evaluation_star_normal)
                vScore4.setImageResource(R.mipmap.evaluation_star_normal)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            3 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore4.setImageResource(R.mipmap.evaluation_star_normal)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            4 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore4.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
            5 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore2.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore3.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore4.setImageResource(R.mipmap.evaluation_star_pressed)
                vScore5.setImageResource(R.mipmap.evaluation_star_pressed)
            }
        }
    }
}
