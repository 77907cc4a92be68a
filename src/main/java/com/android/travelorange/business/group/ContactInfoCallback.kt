/*
 * Saves a confirmed contact on the activity and then redraws the contact list.
 */
package com.android.travelorange.business.group

class ContactInfoCallback(private val outer: ContactAddClickListener)
    : AddPropertyInfo2Dialog.Callback {
    override fun onInfoConfirm(dialog: AddPropertyInfo2Dialog, value1: String, value2: String) {
        dialog.dismiss()
        // The name and phone are trimmed and joined with a tab, so " Ann " and "123 " become
        // "Ann\t123".
        outer.outer.inputContacts.add("${value1.trim()}\t${value2.trim()}")
        outer.outer.resetContactsContent()
    }
}
