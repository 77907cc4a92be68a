/*
 * Builds the scenic spot JSON for submit when invoked as a () -> String. It walks every sight of
 * every spot and rewrites its image and description fields, then serializes scenicSpots with Gson,
 * using IgnoreStrategy to exclude fields.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.toJson
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.google.gson.GsonBuilder

/**
 * 提交时生成景点数据JSON的提供者
 */
private class ScenicSpotsJsonProvider(
    private val tripDailyInfo: TripDailyEntity,
    private val activity: TripCreateActivity
) : () -> String {
    override fun invoke(): String {
        // flatMap gives the sight objects held by tripDailyInfo, so these writes change the entity
        // itself, not a copy.
        tripDailyInfo.scenicSpots.flatMap { it.sights }.forEach {
            // A non-null pictureUriList replaces any image set earlier, even when the list is
            // empty.
            if (it.pictureUriList != null) {
                val imageList = ArrayList<String>()
                it.pictureUriList?.forEach {
                    imageList.add(it.uri!!.toString())
                }
                it.sightsImage = activity.toJson(imageList)
            }
            // Null or empty values become "". Gson leaves out null fields by default, so this
            // writes these two fields as empty strings.
            if (it.sightsImage.isNullOrEmpty()) {
                it.sightsImage = ""
            }
            if (it.desc.isNullOrEmpty()) {
                it.desc = ""
            }
        }
        return GsonBuilder()
            .addSerializationExclusionStrategy(IgnoreStrategy())
            .create()
            .toJson(tripDailyInfo.scenicSpots)
    }
}
