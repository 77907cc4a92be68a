/*
 * Describes one banner and, through the nested data object, a banner list. extraReal returns
 * data.bannerList, so parsing must have set both lateinit fields, or access throws.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 描述：banner信息
 */
class BannerInfo : ApiEntity() {

    var title: String? = null

    var bannerIcon: String? = null

    var id: Long = 0

    var sort: Int = 0

    var paramType: Int = 0

    var bannerParam: String? = null

    var createTime: Long = 0

    var userType: Int? = null

    lateinit var bannerList: List<BannerInfo>

    /**
     * 用于解析列表
     *
     */
    lateinit var data: BannerInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.bannerList
    }
}
