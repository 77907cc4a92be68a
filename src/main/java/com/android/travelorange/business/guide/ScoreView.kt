/*
 * A compound view that shows a score as five star images, with the first score of them selected
 * and the rest normal. The constructor inflates view_score into the view itself, which makes
 * vScore1 through vScore5 available to set. Because the constructor needs a non-null AttributeSet,
 * the view is meant to be created from an XML layout.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.view_score.view.*

class ScoreView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    init {
        // Passing this as the root attaches the inflated layout as children, so the synthetic view
        // references resolve against this view.
        LayoutInflater.from(context).inflate(R.layout.view_score, this)
    }

    // Clamps the input to the range 0 to 5 first, so -3 becomes 0 and 8 becomes 5. This means the
    // when below always matches exactly one branch.
    fun set(s: Int) {
        val score = when {
            s < 0 -> 0
            s > 5 -> 5
            else -> s
        }
        // Each branch sets all five images, not just the ones that change, so the result never
        // depends on what an earlier call showed. For example, a score of 3 gives three selected
        // images followed by two normal ones.
        when (score) {
            0 -> {
                vScore1.setImageResource(R.mipmap.account_score_normal)
                vScore2.setImageResource(R.mipmap.account_score_normal)
                vScore3.setImageResource(R.mipmap.account_score_normal)
                vScore4.setImageResource(R.mipmap.account_score_normal)
                vScore5.setImageResource(R.mipmap.account_score_normal)
            }
            1 -> {
                vScore1.setImageResource(R.mipmap.account_score_selected)
                vScore2.setImageResource(R.mipmap.account_score_normal)
                vScore3.setImageResource(R.mipmap.account_score_normal)
                vScore4.setImageResource(R.mipmap.account_score_normal)
                vScore5.setImageResource(R.mipmap.account_score_normal)
            }
            2 -> {
                vScore1.setImageResource(R.mipmap.account_score_selected)
                vScore2.setImageResource(R.mipmap.account_score_selected)
                vScore3.setImageResource(R.mipmap.account_score_normal)
                vScore4.setImageResource(R.mipmap.account_score_normal)
                vScore5.setImageResource(R.mipmap.account_score_normal)
            }
            3 -> {
                vScore1.setImageResource(R.mipmap.account_score_selected)
                vScore2.setImageResource(R.mipmap.account_score_selected)
                vScore3.setImageResource(R.mipmap.account_score_selected)
                vScore4.setImageResource(R.mipmap.account_score_normal)
                vScore5.setImageResource(R.mipmap.account_score_normal)
            }
            4 -> {
                vScore1.setImageResource(R.mipmap.account_score_selected)
                vScore2.setImageResource(R.mipmap.account_score_selected)
                vScore3.setImageResource(R.mipmap.account_score_selected)
                vScore4.setImageResource(R.mipmap.account_score_selected)
                vScore5.setImageResource(R.mipmap.account_score_normal)
            }
            5 -> {
                vScore1.setImageResource(R.mipmap.account_score_selected)
                vScore2.setImageResource(R.mipmap.account_score_selected)
                vScore3.setImageResource(R.mipmap.account_score_selected)
                vScore4.setImageResource(R.mipmap.account_score_selected)
                vScore5.setImageResource(R.mipmap.account_score_selected)
            }
        }
    }
}
