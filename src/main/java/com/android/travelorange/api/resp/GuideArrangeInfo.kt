/*
 * One class serves both as the response envelope and as the arrangement record, nesting itself
 * through data, guideArrangeList, guideArrangeInfo and guideArrange.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class GuideArrangeInfo : ApiEntity() {

    /**
     * Returns the whole nested object, not a list; it throws if the lateinit data was never
     * assigned.
     */
    override fun extraReal(): Any {
        return data
    }

    var count: Int = 0
    lateinit var data: GuideArrangeInfo
    lateinit var guideArrangeList: GuideArrangeInfo
    var id: Long = 0
    var type: Int = 0
    var endTime: Long = 0
    var startTime: Long = 0
    var guideAppend: List<GuideArrangeInfo>? = null
    var guideObj: GuideInfo? = null
    lateinit var guideArrangeInfo: GuideArrangeInfo
    lateinit var guideArrange: List<GuideArrangeInfo>
    var remarks: String? = null
    var createTime: Long = 0

}
