/*
 * Adapts a list of guide strings to a FlowLayout by inflating one item per string with its text
 * and a close button. Closing removes that string from the activity's inputGuides and calls
 * resetGuidesContent.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

internal class GroupCreateGuidesAdapter(private val activity: GroupCreateActivity, guides: MutableList<String>) : TagAdapter<String>(guides) {

    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
        val vValue = v.findViewById<TextView>(R.id.vValue)
        vValue.text = s

        // The listener captures this item's string, so the value removed is the one this view
        // shows.
        v.findViewById<View>(R.id.vClose).setOnClickListener {
            activity.inputGuides.remove(s)

            activity.resetGuidesContent()
        }
        return v
    }
}
