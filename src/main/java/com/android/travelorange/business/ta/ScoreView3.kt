/*
 * Custom row that inflates view_score3 into itself and shows a score as up to five star images.
 * set clamps its input into 0..5 and then writes the visibility of all five stars, so each call
 * fully replaces what the previous call showed. Only the constructor taking an AttributeSet
 * exists, so the view is built from XML rather than in code.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.garbelor.guide.question.R

class ScoreView3(context: Context, attrs: AttributeSet) :
    RelativeLayout(context, attrs) {

    init {
        // Passing this as the root attaches the inflated stars as children, which is why set can
        // find the vScore ids on this view.
        LayoutInflater.from(context).inflate(R.layout.view_score3, this)
    }

    /**
     * Values below 0 become 0 and values above 5 become 5, so -2 shows no stars and 7 shows all
     * five.
     */
    fun set(s: Int) {
        var scoreInternal = s
        if (scoreInternal < 0) {
            scoreInternal = 0
        } else if (scoreInternal > 5) {
            scoreInternal = 5
        }
        // Score n shows stars 1 to n and hides the rest, so 3 shows vScore1 to vScore3 with
        // vScore4 and vScore5 hidden. Hidden stars use INVISIBLE rather than GONE, so the row
        // keeps its full width at any score.
        when (scoreInternal) {
            0 -> {
                // The star views are looked up again on every call instead of being stored in
                // fields.
                findViewById<ImageView>(R.id.vScore1).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.INVISIBLE
            }
            1 -> {
                findViewById<ImageView>(R.id.vScore1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.INVISIBLE
            }
            2 -> {
                findViewById<ImageView>(R.id.vScore1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.INVISIBLE
            }
            3 -> {
                findViewById<ImageView>(R.id.vScore1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.INVISIBLE
            }
            4 -> {
                findViewById<ImageView>(R.id.vScore1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.INVISIBLE
            }
            5 -> {
                findViewById<ImageView>(R.id.vScore1).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vScore5).visibility = View.VISIBLE
            }
        }
    }
}
