/*
 * Models one collected demand with its DemandInfo and collection time; extraReal unwraps data and
 * returns only its collectionList.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

// 收藏的需求
class DemandConcernInfo : ApiEntity() {
    var collectionTime: Long = 0
    lateinit var data: Wrapper
    var demandId: Long? = null
    lateinit var demandObj: DemandInfo
    var id: Long = 0
    var userId: Long? = null
    var userType: Int? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws UninitializedPropertyAccessException if data or its collectionList was never
        // assigned.
        return this.data.collectionList
    }

    class Wrapper : BaseEntity() {
        lateinit var collectionList: List<DemandConcernInfo>
    }
}
