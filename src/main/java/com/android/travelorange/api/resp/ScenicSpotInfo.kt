/*
 * Holds one scenic spot from an API response; the same type also wraps the response body in data
 * and a list in sightList. The helpers choose between two alternative name and level fields, and
 * equality is decided by id.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity
import com.android.travelorange.view.PictureEntity

class ScenicSpotInfo : ApiEntity() {
    lateinit var data: ScenicSpotInfo
    lateinit var sightList: List<ScenicSpotInfo>
    var id: Long = 0

    var pics: String? = null
    var cityId: Long = 0
    var cityName: String? = null
    var name: String? = null
    var type: String? = null

    // 景点
    lateinit var sightsInfo: ScenicSpotInfo
    var sightName: String? = null
    var description: String? = null
    var sightsLv: Int = 0
    var lv: Int = 0
    var pictureUriList: MutableList<PictureEntity>? = null

    @Throws(java.lang.Exception::class)
    override fun extraReal(): Any {
        // Returns the nested data object, not this wrapper; throws if data was never assigned.
        return data
    }

    fun sightsName(): String? {
        // A null or empty name falls back to sightName, which may itself be null.
        return if (!name.isNullOrEmpty()) name else sightName
    }

    fun sightsLv(): Int {
        // Zero counts as unset: sightsLv 3 gives 3, while sightsLv 0 with lv 2 gives 2.
        return if (sightsLv != 0) sightsLv else lv
    }

    override fun equals(other: Any?): Boolean {
        if (other != null && other is ScenicSpotInfo) {
            if (id == other.id) {
                return true
            }
        }
        // A null, another type or a different id defers to the superclass equals.
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // Must agree with equals, which matches on id alone.
        return id.hashCode()
    }

}
