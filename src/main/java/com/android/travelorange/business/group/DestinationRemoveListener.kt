/*
 * Click handler for a destination tag's delete button: it removes that search result item from the
 * activity's input destinations and rebuilds the destination display.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter

class DestinationRemoveListener(private val adapter: DestinationTagAdapter,
                                private val item: SearchCityAndScenicSpotResultAdapter.Item)
    : View.OnClickListener {

    override fun onClick(it: View) {
        adapter.activity.inputDestinations.remove(item)
        adapter.activity.resetDestinationContent()
    }
}
