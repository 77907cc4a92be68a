/*
 * Collects a free-text place name through a dialog and returns it to the search activity as a
 * single custom ScenicSpotInfo, finishing that screen.
 */
package com.garbelor.guide.question.business.search

import android.view.View

import com.garbelor.guide.question.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.view.AddPropertyInfoDialog

internal class AddCustomLocationClickListener(
        private val activity : SearchScenicSpotListActivity
) : View.OnClickListener {

    override fun onClick(it: View?) {
        val context = activity.vInput.context
        val dialog = AddPropertyInfoDialog.Builder(context)
                .setTip("设置自定义地点", "请输入自定义地点名称", 20)
                .setCallback(object : AddPropertyInfoDialog.Callback {
                    override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                        dialog.dismiss()
                        val spot = ScenicSpotInfo()
                        // City name and name both take the raw input, with no trimming or empty
                        // check.
                        spot.cityName = input
                        spot.name = input
                        // The description is built from the typed text, e.g. input 西湖 gives
                        // 西湖的目的地须知.
                        spot.description = "${spot.cityName}的目的地须知"
                        activity.setResultAndFinish(listOf(spot))
                    }
                }).create()
        dialog.show()
    }
}
