/*
 * Holds a user's points record. extraReal returns data.guideIntegral, the same class nested two
 * levels down, while sign and the sign-up and share flags sit alongside.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity

class IntegralInfo : ApiEntity() {
    var userId : Long = 0L
    var nickName: String? = null
    var realName: String? = null
    var integral : String? = null
    var experience : String? = null
    var lv : Int? = null
    var icon : String? = null

    lateinit var data: IntegralInfo
    lateinit var guideIntegral : IntegralInfo
    lateinit var sign : Sign

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.guideIntegral
    }

    var integralNum: Int? = null

    var isSignUp: Int? = null
    /**
     * The property's own JVM getter is already named isSignUp(), so JvmName renames this function
     * to avoid a clashing signature, and isShare below does the same.
     */
    @JvmName("isSignUpOf") fun isSignUp() = isSignUp

    var integralMax: Int? = null

    var isShare: Int? = null
    @JvmName("isShareOf") fun isShare() = isShare

    class Sign : BaseEntity() {
        var type: Int? = null
    }
}
