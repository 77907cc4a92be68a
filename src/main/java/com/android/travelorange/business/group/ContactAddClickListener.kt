/*
 * Opens a two-field dialog for adding an emergency contact, unless the activity already holds the
 * maximum number of contacts.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.Candy

class ContactAddClickListener(val outer: GroupEditActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        // The check uses >=, so with a maximum of 5 a sixth contact is refused once five are
        // stored, and an error is shown.
        if (outer.inputContacts.size >= outer.maxPropertiesCount) {
            Candy.sneakerError(outer, "紧急联系人最多添加 ${outer.maxPropertiesCount} 位")
        } else {
            AddPropertyInfo2Dialog.Builder(outer)
                    .setTip("添加紧急联系人", "请输入联系人姓名", "请输入联系人电话")
                    .setCallback(ContactInfoCallback(this))
                    .create()
                    .show()
        }
    }
}
