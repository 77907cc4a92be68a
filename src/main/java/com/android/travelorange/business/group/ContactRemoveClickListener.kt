/*
 * Removes one stored contact entry from the activity and redraws the contact list.
 */
package com.android.travelorange.business.group

import android.view.View

/**
 * s must equal the stored tab-joined entry exactly, or nothing is removed.
 */
class ContactRemoveClickListener(private val outer: GroupEditContactTagAdapter,
                                 private val s: String)
    : View.OnClickListener {
    override fun onClick(it: View) {
        outer.outer.inputContacts.remove(s)
        outer.outer.resetContactsContent()
    }
}
