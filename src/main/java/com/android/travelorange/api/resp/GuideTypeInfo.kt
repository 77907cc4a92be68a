/*
 * A guide type option with an id, a type and a comment; extraReal returns data.guideType, the list
 * of options nested one level down.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 *向导筛选
 */
class GuideTypeInfo:ApiEntity(){

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.guideType
    }
    var id: Long = 0
    var type: Int? =0
    var comment: String? =null
    lateinit var guideType:List<GuideTypeInfo>
    lateinit var data: GuideTypeInfo
}
