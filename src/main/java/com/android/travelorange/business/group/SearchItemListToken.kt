/*
 * Gives Gson the full generic type of a SearchCityAndScenicSpotResultAdapter.Item list.
 */
package com.android.travelorange.business.group

import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.google.gson.reflect.TypeToken

class SearchItemListToken :TypeToken<List<SearchCityAndScenicSpotResultAdapter.Item>>() {
}
