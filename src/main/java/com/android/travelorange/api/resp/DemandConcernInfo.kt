/*
 * Collected-demand record and its own response wrapper; extraReal returns data.collectionList.
 * Each entry links a user to a demand through demandObj.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class DemandConcernInfo : ApiEntity() {
    var id: Long = 0
    /**
     * 用户ID
     */
    var userId: Long? = null

    /**
     * 需求ID
     */
    var demandId: Long? = null

    lateinit var demandObj: DemandInfo

    /**
     * 用户类型
     */
    var userType: Int? = null

    lateinit var data: DemandConcernInfo

    lateinit var collectionList: List<DemandConcernInfo>

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // It throws if either lateinit field was not set by parsing.
        return data.collectionList
    }
}
