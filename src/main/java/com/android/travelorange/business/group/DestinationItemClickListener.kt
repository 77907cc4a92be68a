/*
 * Delete handler for one destination tag: removes item from the edit activity's inputDestinations,
 * reached as outer.outer, then calls resetDestinationContent, which runs after the removal.
 */
package com.android.travelorange.business.group

import android.view.View
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter

class DestinationItemClickListener(private val outer: GroupEditDestinationTagAdapter,
                                     private val item: SearchCityAndScenicSpotResultAdapter.Item)
    : View.OnClickListener {
    override fun onClick(it: View) {
        outer.outer.inputDestinations.remove(item)
        outer.outer.resetDestinationContent()
    }
}
