/*
 * Opens an AddPropertyInfoDialog for typing a custom location. The dialog's confirm handler
 * reaches the activity through the activity field.
 */
package com.android.travelorange.business.search

import android.view.View

import com.android.travelorange.view.AddPropertyInfoDialog

class CustomLocationClickListener(@JvmField val activity: SearchScenicSpotListActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        AddPropertyInfoDialog.Builder(activity.vInput.context)
            .setTip("设置自定义地点", "请输入自定义地点名称", 20)
            .setCallback(CustomLocationCallback(this))
            .create()
            .show();
    }

}
