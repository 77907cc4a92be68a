/*
 * Holds the generic type List of the search adapter's Item so that Gson can parse JSON arrays into
 * it.
 */
package com.android.travelorange.business.group

import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.google.gson.reflect.TypeToken

class SearchItemListType : TypeToken<List<SearchCityAndScenicSpotResultAdapter.Item>>() {}
