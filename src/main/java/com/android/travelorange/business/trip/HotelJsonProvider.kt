/*
 * Builds the JSON for a day's hotel when invoked as a () -> String. It first stores the hotel's
 * picture URIs in hotelImage using activity.toJson, then serializes the hotel with Gson, using
 * IgnoreStrategy to exclude fields.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.toJson
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.google.gson.GsonBuilder

private class HotelJsonProvider(
    private val tripDailyInfo: TripDailyEntity,
    private val activity: TripCreateActivity
) : () -> String {
    override fun invoke(): String {

        // When pictureUriList is null, hotelImage keeps its old value. Entries with a null uri are
        // dropped, so three entries with one null uri store two strings.
        if (tripDailyInfo.hotels.pictureUriList != null) {
            val imageList = ArrayList<String>()
            tripDailyInfo.hotels.pictureUriList
                ?.filter { it.uri != null }
                ?.forEach {
                    imageList.add(it.uri!!.toString())
                }
            tripDailyInfo.hotels.hotelImage = activity.toJson(imageList)
        }
        return GsonBuilder()
            .addSerializationExclusionStrategy(IgnoreStrategy())
            .create()
            .toJson(tripDailyInfo.hotels)
    }
}
