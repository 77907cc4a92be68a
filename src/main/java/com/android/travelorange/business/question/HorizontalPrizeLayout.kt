/*
 * A horizontally scrolling strip with one item per prize config. Each call to set clears the strip
 * and inflates a fresh item for every entry into an inner LinearLayout. That layout is the scroll
 * view's only child.
 */
package com.android.travelorange.business.question

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.asImageInto
import com.garbelor.guide.question.R

/**
 * 活动奖品：横向滑动的一行，每项为奖品图、名称和库存
 */
class HorizontalPrizeLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {

    /**
     * HorizontalScrollView accepts a single child, so every item goes into this container.
     */
    private val layContainer = LinearLayout(context)

    init {
        addView(layContainer)
    }

    fun set(prizeList: List<QuestionActiveInfo.PrizeConfig>) {
        // Clearing first makes a second call replace the items rather than append to them.
        layContainer.removeAllViews()
        prizeList.forEach { pc ->
            val item = LayoutInflater.from(context).inflate(R.layout.qa_active_theme_prize_item, layContainer, false)
            // An entry whose prize is null still takes a slot, left unfilled.
            pc.prize?.let { g ->
                item.findViewById<TextView>(R.id.vPrizeTitle).text = g.name
                item.findViewById<TextView>(R.id.vPrizeCount).text = "库存${g.num}"
                g.icon.asImageInto(item.findViewById<ImageView>(R.id.vPrizeCover))
            }
            layContainer.addView(item)
        }
    }
}
