/*
 * Supplies one tag view per selected destination to a flow layout, using the same item layout as
 * the contact tags. The label comes from the item's city content or its scenic spot content,
 * depending on the item type. The delete button removes that item through a
 * DestinationRemoveListener.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class DestinationTagAdapter(val activity: GroupCreateActivity, destinations: List<SearchCityAndScenicSpotResultAdapter.Item>)
    : TagAdapter<SearchCityAndScenicSpotResultAdapter.Item>(destinations) {

    override fun getView(parent: FlowLayout, position: Int,
                         s: SearchCityAndScenicSpotResultAdapter.Item): View? {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.property_edit_item, parent, false)
        val vValue = view.findViewById<TextView>(R.id.vValue)
        val vDelete = view.findViewById<View>(R.id.vDelete)

        // An item of any other type keeps the label as inflated; the !! assumes the content field
        // that matches the type is set.
        if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
            vValue.text = s.content!!.name
        } else if (s.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
            vValue.text = s.content2!!.name
        }

        vDelete.setOnClickListener(DestinationRemoveListener(this, s))

        return view
    }
}
