/*
 * Home feed sections: extraReal returns data.homeList, each HomeFindInfo holds optional FindInfo
 * items in homeFind, and each FindInfo may carry a CommunityInfo.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class HomeFindInfo:ApiEntity(){

    /**
     * Throws if data or its homeList was never assigned, since both are lateinit.
     */
    override fun extraReal(): Any {
        return data.homeList
    }
    var comment: String? = null
    var content:String? = null
    var createTime:Long = 0
    var id:Long = 0
    var isDisplay:Int? = null
    var type:Int? = null
    var homeFind:List<FindInfo>? = null

    lateinit var data: HomeFindInfo
    lateinit var homeList:List<HomeFindInfo>
    class FindInfo:BaseEntity(){
        var content:String? = null//内容
        var createTime:Long = 0
        var findId:Long = 0
        var id:Long = 0
        var isDisplay:Int = 0
        var communityObj:CommunityInfo? = null


    }

}
