/*
 * Models a scenic spot that also serves as a response envelope: data holds a Wrapper with one spot
 * and a list of spots, and extraReal returns that Wrapper; equality and hashing both start from
 * id.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.view.PictureEntity

class ScenicSpotInfo : ApiEntity() {

    class Wrapper : BaseEntity() {
        lateinit var sightsInfo: ScenicSpotInfo
        lateinit var sightList: List<ScenicSpotInfo>
    }

    /**
     * Fails with UninitializedPropertyAccessException if data was never assigned.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    var id = 0L
    var pics: String? = null
    var cityId: Long? = null
    var cityName: String? = null
    var name: String? = null
    var description: String? = null
    var pictureUriList: List<PictureEntity>? = null
    var type: String? = null
    lateinit var data: Wrapper

    /**
     * Two spots with the same id are equal whatever their other fields; with different ids, or an
     * argument that is not a ScenicSpotInfo, the result comes from the superclass equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is ScenicSpotInfo) {
            return if (id == other.id) true else super.equals(other)
        }
        return super.equals(other)
    }

    /**
     * Uses the id alone, as equals does, so spots with the same id hash the same.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (pics?.hashCode() ?: 0)
        result = 31 * result + (cityId?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (cityName?.hashCode() ?: 0)
        result = 31 * result + (description?.hashCode() ?: 0)
        result = 31 * result + (pictureUriList?.hashCode() ?: 0)
        return id.hashCode()
    }

}
