/*
 * Response entity for a user's integral, experience and level. extraReal returns
 * data.guideIntegral, a single nested instance of this same class rather than a list.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class IntegralInfo : ApiEntity() {

    override fun extraReal(): Any {
        return data.guideIntegral
    }

    var experience: String? = null
    var icon: String? = null
    var integral: String? = null
    var integralNum: Int? = null
    var integralMax: Int? = null
    var isSignUp: Int? = null
    var isShare: Int? = null
    var lv: Int? = null
    var nickName: String? = null
    var realName: String? = null
    /**
     * sign is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sign: Sign
    var userId: Long = 0
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var guideIntegral: IntegralInfo
    }

    class Sign : BaseEntity() {
        companion object {
            /**
             * SIGNED is not const, so Kotlin exposes it through a getter on the companion object.
             */
            val SIGNED = 0
        }

        var type: Int? = null
    }
}
