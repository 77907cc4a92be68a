/*
 * A time filter option; unlike the sibling responses, its payload is a separate Wrapper type
 * holding the tourTime list, which extraReal returns.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

/**
 *向导筛选
 */
class GuideFilterTimeInfo:ApiEntity(){

    class Wrapper:BaseEntity(){
        /**
         * Shares the name tourTime with the String field of the outer class, but holds the list of
         * options.
         */
        lateinit var tourTime:List<GuideFilterTimeInfo>
    }

    var id:Int = 0
    var tourTime:String? = null
    var endTime:Long? = null
    var startTime:Long? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.tourTime
    }
    lateinit var data:GuideFilterTimeInfo.Wrapper
}
