/*
 * Adds a local guide to GroupCreateActivity through a two-field dialog, and refuses once
 * inputGuides has reached maxPropertiesCount.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.Candy

class GuidesClickListener(private val activity: GroupCreateActivity) : View.OnClickListener {

    override fun onClick(it: View) {
        // With maxPropertiesCount 3 and three guides stored, 3 >= 3 shows the error instead of the
        // dialog.
        if (activity.inputGuides.size >= activity.maxPropertiesCount) {
            Candy.sneakerError(activity, "当地导游最多添加 ${activity.maxPropertiesCount} 位")
        } else {
            AddPropertyInfo2Dialog.Builder(activity)
                    .setTip("添加当地导游", "请输入导游姓名", "请输入导游电话")
                    .setCallback(object : AddPropertyInfo2Dialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfo2Dialog, value1: String, value2: String) {
                            dialog.dismiss()
                            // Stored as the trimmed name and phone joined by a tab, so "a " and "
                            // 1" become "a\t1".
                            activity.inputGuides.add("${value1.trim()}\t${value2.trim()}")
                            activity.resetGuidesContent()
                        }
                    })
                    .create()
                    .show()
        }
    }
}
