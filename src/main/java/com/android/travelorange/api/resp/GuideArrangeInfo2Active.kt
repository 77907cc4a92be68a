/*
 * Wraps a list of GuideArrangeInfo records under data, and extraReal unwraps two levels to return
 * that list.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class GuideArrangeInfo2Active : ApiEntity() {

    override fun extraReal(): Any {
        return data.guideArrangeList
    }
    lateinit var data: GuideArrangeInfo2Active
    lateinit var guideArrangeList : List<GuideArrangeInfo>
}
