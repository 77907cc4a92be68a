/*
 * Supplies one tag view per contact string to a flow layout. Each view is inflated from the shared
 * property edit item layout, shows the contact as its text, and has its delete button wired to a
 * ContactRemoveListener for that contact.
 */
package com.android.travelorange.business.group

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

class ContactTagAdapter(val activity: GroupCreateActivity, contacts: List<String>)
    : TagAdapter<String>(contacts) {

    override fun getView(parent: FlowLayout, position: Int, s: String): View? {
        val inflater = LayoutInflater.from(parent.context)
        // The view is not attached here because the flow layout adds the returned view itself.
        val view = inflater.inflate(R.layout.property_edit_item, parent, false)
        val vValue = view.findViewById<TextView>(R.id.vValue)
        val vDelete = view.findViewById<View>(R.id.vDelete)

        vValue.text = s

        vDelete.setOnClickListener(ContactRemoveListener(this, s))

        return view
    }
}
