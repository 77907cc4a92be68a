/*
 * Response whose data is another TripInfo carrying only the travelId.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity

@Suppress("unused")
class TripInfo : ApiEntity() {

    override fun extraReal(): Any = data

    lateinit var data: TripInfo

    var travelId: Long = 0

}
