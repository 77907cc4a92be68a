/*
 * Models an evaluation of a guide, with ability and service scores, labels and related user
 * objects; the same class also acts as the response wrapper, and extraReal returns the nested data
 * object.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class EvaluationInfo : ApiEntity() {
    var guideId: Long? = null

    var userObj: TaInfo? = null
    var guideIcon: String? = null
    var guideRealName: String? = null

    /**
     * Three separate ability ratings, each defaulting to zero.
     */
    var ability1: Int = 0
    var ability2: Int = 0
    var ability3: Int = 0

    var evaContent: String? = null

    var evaTime: Long = 0
    var evaScore: Int = 0

    var server1: Int = 0
    var server2: Int = 0
    var visitorNickName: String? = null
    var visitorIcon: String? = null
    var guideNickName: String? = null

    var nickName: String? = null

    var icon: String? = null

    var score: Int = 0

    var labelList: List<LabelInfo>? = null

    var groupId: String? = null

    var guideObj: GuideInfo? = null

    var visitorObj: GuideInfo? = null

    var createTime: Long = 0L

    var count: Long = 0L

    var id: Long = 0

    var taObj: TaInfo? = null

    override fun extraReal(): Any {
        return data
    }

    /**
     * evaList, evaluation and evaluationList are lateinit, so reading one that the response did
     * not fill throws.
     */
    lateinit var evaList: List<EvaluationInfo>

    /**
     * 我的评价
     */
    lateinit var evaluation: List<EvaluationInfo>

    /**
     * Ta的评价
     */
    lateinit var evaluationList: List<EvaluationInfo>

    /**
     * Read by extraReal, so it must be set before that call.
     */
    lateinit var data: EvaluationInfo

    var taIcon: String? = null
    var taNickName: String? = null

    var visitorId: Long = 0L

    var content: String? = null

    lateinit var evaInfo: EvaluationInfo

    var groupName: String? = null

    var groupIcon: String? = null

    /**
     * One label text attached to an evaluation through labelList.
     */
    class LabelInfo : BaseEntity() {
        var label: String? = null
    }
}
