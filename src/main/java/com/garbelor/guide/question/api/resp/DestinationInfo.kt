/*
 * Holds one destination entry from an API response, with country and province details, plus a
 * Wrapper whose list is what extraReal returns.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class DestinationInfo : ApiEntity() {

    lateinit var id: String
    var name: String? = null
    var type: Int? = null
    var isHot: Int? = null

    var countryDestinationInfo: String? = null
    var provinceDestinationInfo: String? = null
    var provinceId: Long? = null
    var countryName: String? = null
    var provinceName: String? = null

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var destinationInfo: MutableList<DestinationInfo>
    }

    /**
     * Unwraps to the list itself, so callers get the destinations rather than the Wrapper.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.destinationInfo
    }

}
