/*
 * Builds one tag view for each destination Item of GroupEditActivity, showing the city or scenic
 * spot name and wiring vClose to DestinationItemClickListener.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter.Item
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class GroupEditDestinationTagAdapter(val outer: GroupEditActivity, items: List<Item>): TagAdapter<Item>(items) {

    override fun getView(parent: FlowLayout, position: Int, s: Item): View? =
        LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
            .also {
                val vValue = it.findViewById<TextView>(R.id.vValue)
                // The when has no else, so an Item of any other type keeps the layout's text; for
                // the two handled types, a null content or content2 throws at !!.
                when (s.type) {
                    Item.TYPE_CITY -> vValue.text =  s.content!!.name
                    Item.TYPE_SCENIC_SPOT -> vValue.text = s.content2!!.name
                }
                it.findViewById<View>(R.id.vClose).setOnClickListener(DestinationItemClickListener(this, s))
            }
}
