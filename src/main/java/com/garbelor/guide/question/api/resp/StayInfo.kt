/*
 * Models a hotel entry; the response's data.hotelList holds StayInfo items of this same type, and
 * extraReal returns that list.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.BaseEntity

class StayInfo : ApiEntity() {
    lateinit var data: Wrapper
    override fun extraReal(): Any = data.hotelList

    class Wrapper : BaseEntity() {
        lateinit var hotelList: List<StayInfo>
    }

    var id: Long = 0
    var hotelName: String? = null
    var hotelImages: String? = null
    var desc: String? = null
}
