/*
 * Builds one removable tag view per guide string for a FlowLayout; each close button gets a
 * listener that edits the activity's guide list and redraws.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class GuideTagAdapter(val activity: GroupEditActivity, items: List<String>): TagAdapter<String>(items) {

    override fun getView(parent: FlowLayout, position: Int, s: String): View? =
        LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false).also {
            val vText = it.findViewById<TextView>(R.id.vValue)
            vText.text = s
            it.findViewById<View>(R.id.vClose).setOnClickListener(GuideItemClickListener(this, s))
        }
}
