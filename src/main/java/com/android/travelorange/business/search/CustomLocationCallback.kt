/*
 * Handles confirmation in the custom-location dialog: it closes the dialog and returns the typed
 * place as a one-item result to the activity.
 */
package com.android.travelorange.business.search

import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.view.AddPropertyInfoDialog

class CustomLocationCallback(private val owner: CustomLocationClickListener) : AddPropertyInfoDialog.Callback {

    override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
        dialog.dismiss()
        owner.activity.setResultAndFinish(listOf(ScenicSpotInfo().apply {
            // The typed text serves as both the city name and the spot name.
            this.cityName = input
            this.name = input
            this.description = "${this.cityName}的目的地须知"
        }))
    }

}
