/*
 * Holds the generic type List of CarryNoticeEntity so that Gson can parse JSON arrays into it.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class CarryNoticeListType : TypeToken<List<CarryNoticeEntity>>() {}
