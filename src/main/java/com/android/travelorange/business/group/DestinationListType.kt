/*
 * Holds the generic type List of DestinationEntity so that Gson can parse JSON arrays into it.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class DestinationListType : TypeToken<List<DestinationEntity>>() {}
