/*
 * Holds one order as returned by the API: the flat fields describe a single order, and data holds
 * a Wrapper carrying either a list of orders or one order. extraReal hands back that wrapper
 * unchanged. Helper methods turn the status code and guide names into display text. Equality and
 * hashing both depend on order_no.
 */
package com.garbelor.guide.question.api.resp

import android.text.TextUtils
import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo
import com.garbelor.guide.question.loge

class OrderInfo : ApiEntity() {

    var order_no: String = ""
    var carServerPrice: String? = null
    var carTimeInfo: List<CarTimeInfo>? = null
    var endLocation: String? = null
    var endTime: Long = 0
    var groupId: String? = null
    var id: String? = null
    var isDelete: Int? = null
    var orderStatus: Int? = null
    var orderTime: Long = 0
    var orderType: Int? = null
    var payQRCode: String? = null
    var payStatus: Int? = null
    var payTime: Long = 0
    var payType: Int? = null
    var price: String? = null
    var startTime: Long = 0
    var totalPrice: String? = null
    var visitorId: String? = null
    var visitorName: String? = null
    var visitorIcon: String? = null
    var visitorNum: String? = null
    /**
     * Being lateinit, this makes extraReal throw if it was never set; the caller picks orderList
     * or orderInfo from it.
     */
    lateinit var data: Wrapper


    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Uses guideRealName unless it is null or empty, and otherwise falls back to guideName, which
     * may itself be null.
     */
    fun guideDisplayName(): String? {
        return if (guideRealName.isNullOrEmpty()) guideName else guideRealName
    }

    var explain: String? = null
    var isMember: Int? = null
    var integral: String? = null
    var isCar: Int? = null
    var demandId: Long? = null
    var guideIcon: String? = null
    lateinit var byUserInfo: PersonInfo
    var guideId: String? = null
    var buyUserType: Int = 0
    var integralDeduction: String? = null
    var isRefundNum: Int? = null
    var serverCharge: String? = null
    var guideName: String? = null
    lateinit var userInfo: PersonInfo
    var obtainedIntegral: String? = null
    var TAName: String? = null
    var TAIcon: String? = null
    var cancelReason: String? = null
    var guideRealName: String? = null
    var refuseReason: String? = null
    var additionalCosts: String? = null
    var refund: List<Refund>? = null
    var refundNum = 0

    class CarTimeInfo : BaseEntity() {
        var carTime: Long? = null
    }

    class Wrapper : BaseEntity() {
        lateinit var orderList: List<OrderInfo>
        lateinit var orderInfo: OrderInfo
    }

    /**
     * Codes 5 and 6 add refundNum, so code 5 with refundNum 2 ends in (2次). Code 7 and null return
     * empty text, and unlisted codes are logged before also returning empty.
     */
    fun orderStatusDesc(): String {
        return when (orderStatus) {
            0 -> "已取消"
            1 -> "新订单(待处理)"
            2 -> "等待对方支付(已同意)"
            3 -> "对方已支付"
            4 -> "对方尚未支付(已拒绝)"
            5 -> "对方申请退款(${refundNum}次)"
            6 -> "申请退款中(${refundNum}次)"
            10 -> "对方未支付(已过期)"
            8 -> "已取消(已退款)"
            9 -> "申请退款失败"
            7 -> ""
            11 -> "申请退款(已过期)"
            null -> ""
            else -> {
                loge("getOrderStatusDesc unhandled orderStatus [$orderStatus]")
                ""
            }
        }
    }

    /**
     * Orders with matching order_no are equal; for anything else, the inherited equals decides.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is OrderInfo && TextUtils.equals(order_no, other.order_no)) {
            true
        } else super.equals(other)
    }

    /**
     * Hashes only order_no, so orders that equals matches by order_no always share a hash.
     */
    override fun hashCode(): Int {
        return order_no.hashCode()
    }

    class Refund : BaseEntity() {
        var applyUserId: String? = null
        var refundReason1: String? = null
        var refundReason2: String? = null
    }
}
