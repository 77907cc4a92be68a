/*
 * Opens a two-field dialog for adding a local guide, unless the activity already holds the maximum
 * number of guides.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.Candy

class GuideAddClickListener(val outer: GroupEditActivity) : View.OnClickListener {
    override fun onClick(it: View) {
        // The check uses >=, so with a maximum of 5 a sixth guide is refused once five are stored,
        // and an error is shown.
        if (outer.inputGuides.size >= outer.maxPropertiesCount) {
            Candy.sneakerError(outer, "当地导游最多添加 ${outer.maxPropertiesCount} 位")
        } else {
            AddPropertyInfo2Dialog.Builder(outer)
                    .setTip("添加当地导游", "请输入导游姓名", "请输入导游电话")
                    .setCallback(GuideInfoCallback(this))
                    .create()
                    .show()
        }
    }
}
