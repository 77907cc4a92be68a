/*
 * Keeps the List<TripDailyEntity> type so Gson can rebuild that generic list.
 */
package com.android.travelorange.business.trip

import com.google.gson.reflect.TypeToken

class UiListTypeToken : TypeToken<List<TripDailyEntity>>()
