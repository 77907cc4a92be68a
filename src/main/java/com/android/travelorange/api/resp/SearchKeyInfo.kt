/*
 * Holds one search keyword entry, and as the response wrapper exposes its keywordList.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class SearchKeyInfo : ApiEntity() {
    lateinit var data: SearchKeyInfo
    lateinit var keywordList: List<SearchKeyInfo>
    var id: Long = 0
    var keyword: String? = null
    var type: Int = 0
    var createTime: Int = 0


    @Throws(java.lang.Exception::class)
    override fun extraReal(): Any {
        // Throws if data or its keywordList was never set.
        return data.keywordList
    }


}
