/*
 * Five-star rating control inflated from its own layout. Clicking a star calls set with that
 * star's position, but only while the view is enabled. set clamps the value to 0..5, stores it in
 * currScore and redraws all five images. The first currScore stars show the pressed image and the
 * rest show the normal one. Disabling the view makes it read-only to touch, while set still works
 * from code.
 */
package com.android.travelorange.business.demand

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.view_score2.view.*

class ScoreView2(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    // Starts at 0, but the stars are not redrawn until set is first called, so the first images
    // come from the layout.
    var currScore: Int = 0

    init {
        // Inflating with this as the root adds the layout's children to this RelativeLayout, so
        // vScore1 to vScore5 resolve through the synthetic view properties.
        LayoutInflater.from(context).inflate(R.layout.view_score2, this)

        // isEnabled is checked at click time, so calling setEnabled(false) later blocks input
        // without removing the listeners.
        vScore1.setOnClickListener {
            if (isEnabled) {
                set(1)
            }
        }

        vScore2.setOnClickListener {
            if (isEnabled) {
                set(2)
            }
        }

        vScore3.setOnClickListener {
            if (isEnabled) {
                set(3)
            }
        }

        vScore4.setOnClickListener {
            if (isEnabled) {
                set(4)
            }
        }

        vScore5.setOnClickListener {
            if (isEnabled) {
                set(5)
            }
        }
    }

    // Out-of-range input is clamped before drawing: set(7) stores 5 and fills all stars, and
    // set(-2) stores 0 and empties them.
    fun set(s: Int) {
        currScore = s
        if (currScore < 0) {
            currScore = 0
        } else if (currScore > 5) {
            currScore = 5
        }

        // After clamping, each value from 0 to 5 has its own branch, and every branch sets all
        // five images. The result never depends on the previous state.
        when (currScore) {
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
            0 -> {
                vScore1.setImageResource(R.mipmap.evaluation_star_normal)
                vScore2.setImageResource(R.mipmap.evaluation_star_normal)
                vScore3.setImageResource(R.mipmap.evaluation_star_normal)
                vScore4.setImageResource(R.mipmap.evaluation_star_normal)
                vScore5.setImageResource(R.mipmap.evaluation_star_normal)
            }
        }
    }
}
