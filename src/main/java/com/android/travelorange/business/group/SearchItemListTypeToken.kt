/*
 * Supplies Gson with the generic type for lists of the search adapter's Item entries.
 */
package com.android.travelorange.business.group

import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.google.gson.reflect.TypeToken

open class SearchItemListTypeToken : TypeToken<List<SearchCityAndScenicSpotResultAdapter.Item>>()
