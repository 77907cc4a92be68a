/*
 * Adds an emergency contact to GroupCreateActivity only while the list is below
 * maxPropertiesCount; at or above that limit an error is shown and no dialog opens. The name and
 * phone from the dialog are trimmed and joined by a tab into one entry, so " name " and "123 "
 * give "name\t123". resetContactsContent then redraws the list.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.Candy

class ContactsClickListener(private val activity: GroupCreateActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        if (activity.inputContacts.size >= activity.maxPropertiesCount) {
            Candy.sneakerError(activity, "紧急联系人最多添加 ${activity.maxPropertiesCount} 位")
        } else {
            AddPropertyInfo2Dialog.Builder(activity)
                    .setTip("添加紧急联系人", "请输入联系人姓名", "请输入联系人电话")
                    .setCallback(object : AddPropertyInfo2Dialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfo2Dialog, value1: String, value2: String) {
                            dialog.dismiss()
                            activity.inputContacts.add("${value1.trim()}\t${value2.trim()}")
                            activity.resetContactsContent()
                        }
                    })
                    .create()
                    .show()
        }
    }
}
