/*
 * Turns a list of communities into colored, single-line tags for a flow layout and reports which
 * community was tapped. Each tag is a white-text label inside a wrapper frame. The wrapper carries
 * a 5dp margin on every side, and that wrapper is the view handed to the layout. Background colors
 * cycle by position through four drawables, so neighbouring tags differ.
 */
package com.android.travelorange.business.community

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.convertDpToPx
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

/**
 * The callback is required and is called with the tapped item.
 */
class CommunityTagAdapter(communityList: MutableList<CommunityInfo>, var callback: OnCommunityClickListener) : TagAdapter<CommunityInfo>(communityList) {


    interface OnCommunityClickListener {
        fun onCommunityClick(s: CommunityInfo)
    }



    /**
     * The index is taken modulo this array's size, so adding or removing drawables changes the
     * cycle length.
     */
    val bgRes = arrayOf(R.drawable.community_item_red_ff447b_selector,
            R.drawable.community_item_blue_33aefe_selector, R.drawable.community_item_yellow_fead16_selector, R.drawable.community_item_purple_d953c2_selector)

    /**
     * Converted to pixels once, when the adapter is built.
     */
    val spacing = convertDpToPx(5f)
    override fun getView(parent: FlowLayout, position: Int, s: CommunityInfo): View? {
        val marginLayoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.WRAP_CONTENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT)
        marginLayoutParams.leftMargin = spacing
        marginLayoutParams.rightMargin = spacing
        marginLayoutParams.topMargin = spacing
        marginLayoutParams.bottomMargin = spacing

        val vWrapper = FrameLayout(parent.context)
        vWrapper.layoutParams = marginLayoutParams

        val tv = TextView(parent.context)
        tv.textSize = 14f
        tv.setTextColor(Color.WHITE)
        // For example, position 5 gives 5 % 4 = 1, which is the blue drawable.
        tv.setBackgroundResource(bgRes[position % bgRes.size])
        tv.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT)
        tv.gravity = Gravity.CENTER
        tv.setSingleLine()
        tv.text = s.title
        // Minimum sizes keep short titles from producing tiny tags.
        tv.minWidth = convertDpToPx(100f)
        tv.minHeight = convertDpToPx(30f)

        tv.setOnClickListener { callback.onCommunityClick(s) }
        vWrapper.addView(tv)
        return vWrapper
    }


}
