/*
 * Describes one evaluation record and also serves as the envelope for a list of them: the flat
 * fields hold a single entry, while data carries a Wrapper with a count, a list of EvaluationInfo
 * and one nested EvaluationInfo. extraReal returns that whole Wrapper, so data must be assigned
 * before it is called.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class EvaluationInfo : ApiEntity() {

    var id: Long = 0

    var guideId: Long? = null

    var isMould: Int? = null

    var guideNickName: String? = null

    var guideRealName: String? = null

    var guideIcon: String? = null

    var evaContent: String? = null

    var evaTime: Long = 0

    var ability1: Int = 0

    var ability2: Int = 0

    var ability3: Int = 0

    var server1: Int = 0

    var server2: Int = 0

    var visitorId: Long = 0

    var isAdmin: Int? = null

    var groupId: String? = null

    var groupName: String? = null

    var groupIcon: String? = null

    var visitorNickName: String? = null

    var visitorIcon: String? = null

    var evaScore: Int = 0

    var scoreNum: Float? = null

    var defaultEvaluation: String? = null

    var customEvaluation: String? = null

    var icon: String? = null

    var nickName: String? = null

    /**
     * Read by extraReal; being lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: Wrapper

    var visitorObj: PersonInfo? = null

    class Wrapper : BaseEntity() {
        var count: Long = 0
        lateinit var evaluation: List<EvaluationInfo>
        lateinit var evaInfo: EvaluationInfo
    }

    @Throws(Exception::class)
    override fun extraReal(): Any = data
}
