/*
 * Builds one removable tag view for each contact string in GroupEditActivity's flow layout.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class GroupEditContactTagAdapter(val outer: GroupEditActivity,
                        items: MutableList<String>?)
    : TagAdapter<String>(items) {
    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
        // Inflated with attachToRoot false, so the view is returned for TagAdapter to place;
        // vRemove gets a ContactRemoveClickListener that holds this adapter and the string s.
        return LayoutInflater.from(parent.context)
                .inflate(R.layout.property_edit_item, parent, false)
                .apply {
                    val vText = findViewById<TextView>(R.id.vValue)
                    vText.text = s
                    findViewById<View>(R.id.vRemove).setOnClickListener(ContactRemoveClickListener(this@GroupEditContactTagAdapter, s))
                }
    }
}
