/*
 * A level filter option with an id and a name; the same class nests as its envelope, so extraReal
 * returns data.grades, the list of options.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 *向导筛选
 */
class GuideFilterLevelInfo:ApiEntity(){

    var id:Int = 0
    var name:String? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.grades
    }
    lateinit var data:GuideFilterLevelInfo
    lateinit var grades:List<GuideFilterLevelInfo>

}
