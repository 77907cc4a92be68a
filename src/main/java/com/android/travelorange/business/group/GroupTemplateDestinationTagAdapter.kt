/*
 * Builds one tag view for each destination Item of GroupTemplateCreateActivity, with a vDelete
 * view that removes that Item from the activity's list.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

/**
 * 目的地标签
 */
class GroupTemplateDestinationTagAdapter(private val activity: GroupTemplateCreateActivity, items: MutableList<SearchCityAndScenicSpotResultAdapter.Item>) :
        TagAdapter<SearchCityAndScenicSpotResultAdapter.Item>(items) {
    override fun getView(parent: FlowLayout, position: Int, s: SearchCityAndScenicSpotResultAdapter.Item): View? {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
        val vValue = root.findViewById<TextView>(R.id.vValue)
        // City items show content's name and scenic spot items show content2's name. A missing one
        // throws at !!, and any other type keeps the layout's text.
        if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
            vValue.text = s.content!!.name
        } else if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
            vValue.text = s.content2!!.name
        }
        root.findViewById<View>(R.id.vDelete).setOnClickListener {
            // The removal comes before resetDestinationContent, so that call runs on the list
            // without s.
            activity.inputDestinations.remove(s)
            activity.resetDestinationContent()
        }
        return root
    }
}
