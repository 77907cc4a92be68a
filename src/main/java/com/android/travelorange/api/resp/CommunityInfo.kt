/*
 * Category bean for the community home page that also serves as its own response wrapper. data
 * holds a nested CommunityInfo whose communityList, typeCommunityList or communityInfo carries the
 * payload, and extraReal returns that nested object. The follow state is kept as a nullable Int
 * behind a private field. It can be read raw or as a Boolean, and written through two setFocus
 * overloads.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 互动圈首页各种类型的bean
 */
class CommunityInfo : ApiEntity() {

    /**
     * 分类ID
     */
    var findId: Long? = null

    /**
     * 状态
     */
    var status: Int? = null

    /**
     * 分类封面
     */
    var image: String? = null

    /**
     * 父分类创建时间
     */
    var parentCreateTime: Long? = null

    /**
     * 分类描述
     */
    var desc: String? = null

    /**
     * 排序
     */
    var sort: Int? = null

    /**
     * 图标
     */
    var icon: String? = null

    /**
     * 分类名称
     */
    var title: String? = null

    /**
     * 父级内容
     */
    var parentContent: String? = null

    /**
     * 是否显示父级
     */
    var parentIsDisplay: Int? = null

    /**
     * 创建时间
     */
    var createTime: Long? = null

    var id: Long = 0

    /**
     * 分类的类型
     */
    var type: Int? = null


    var isActivity: Int? = null

    private
    var isFocus: Int? = null

    //0:未关注　1:已关注
    fun isFocus(): Int? {
        return isFocus
    }

    fun setFocus(isFocus: Int?) {
        this.isFocus = isFocus
    }

    /**
     * Null and any value other than 1 both read as not followed, and the equality test alone would
     * already give false for null.
     */
    fun isFocus_2(): Boolean {
        return isFocus != null && isFocus == 1

    }

    /**
     * Unlike the Int? overload, this one never leaves the field null; it writes 1 or 0.
     */
    fun setFocus(focus: Boolean) {
        isFocus = if (focus) 1 else 0
    }

    lateinit var data: CommunityInfo

    var communityList: MutableList<CommunityInfo>? = null

    var typeCommunityList: List<CommunityInfo>? = null

    var communityInfo: CommunityInfo? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }
}
