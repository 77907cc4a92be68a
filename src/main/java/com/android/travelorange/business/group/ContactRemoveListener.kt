/*
 * Click handler for a contact tag's delete button: it removes that contact string from the
 * activity's input list, then rebuilds the contacts display.
 */
package com.android.travelorange.business.group

import android.view.View

class ContactRemoveListener(private val adapter: ContactTagAdapter, private val s: String)
    : View.OnClickListener {

    override fun onClick(it: View) {
        adapter.activity.inputContacts.remove(s)
        adapter.activity.resetContactsContent()
    }
}
