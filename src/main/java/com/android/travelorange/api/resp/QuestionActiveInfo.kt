/*
 * Activity response whose extraReal returns the whole inner data entity, so callers read its
 * fields, activityList or activityInfo from there. The nested PrizeConfig, Share and Prize extend
 * BaseEntity, and each PrizeConfig ties one ranking string to one Prize.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class QuestionActiveInfo : ApiEntity() {

    var bgColor: String? = null
    var count: Long = 0
    var createTime: Long? = null
    var desc: String? = null
    var effectiveEndTime: Long = 0
    var effectiveStartTime: Long = 0
    var endTime: Long = 0
    var id: Long = 0
    var imageDesc: String? = null
    var isBespeak: Int = 0
    /**
     * JvmName renames this to isBespeakOf on the JVM so it doesn't clash with the property's own
     * isBespeak getter. It returns the raw Int, not a Boolean.
     */
    @JvmName("isBespeakOf") fun isBespeak() = isBespeak
    var name: String? = null
    var partakeNum: Int = 0
    var prizeConfig: List<QuestionActiveInfo.PrizeConfig>? = null
    var questionNum: Int = 0
    var image: String? = null
    var startTime: Long = 0
    var type: Int? = null

    lateinit var data: QuestionActiveInfo
    lateinit var activityList: List<QuestionActiveInfo>
    lateinit var activityInfo: QuestionActiveInfo

    override fun extraReal(): Any {
        return data
    }


    class PrizeConfig : BaseEntity() {
        var id: Long? = null
        /**
         * Ranking is a String here, unlike the Int ranking field in QuestionActiveConfigInfo.
         */
        var ranking: String? = null
        var type: Int? = null
        var prize: QuestionActiveInfo.Prize? = null
    }


    class Share : BaseEntity() {

        var userId: Long? = null
        var userType: Int? = null
    }

    class Prize : BaseEntity() {
        var id: Long? = null
        var name: String? = null
        var num: String? = null
        var icon: String? = null
        var startTime: Long = 0
        var endTime: Long = 0
    }
}
