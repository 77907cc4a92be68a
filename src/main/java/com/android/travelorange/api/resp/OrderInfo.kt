/*
 * Order response model. `extraReal` returns the nested `data` object, which carries `orderList`
 * and `orderInfo`. Each order offers helpers for the guide's shown name and a status label. Two
 * orders are equal when their `order_no` strings match.
 */
package com.android.travelorange.api.resp

import android.text.TextUtils
import com.android.travelorange.BaseEntity
import com.android.travelorange.loge
import com.android.travelorange.api.ApiEntity

class OrderInfo : ApiEntity() {
    lateinit var data: OrderInfo

    lateinit var orderList: List<OrderInfo>

    lateinit var orderInfo: OrderInfo

    //订单ID
    var id: String? = null
    //购买用户类型
    var buyUserType = 0
    //导游ID
    var guideId: String? = null
    //订单时间
    var orderTime: Long = 0
    //总价格(定金+平台服务费）
    var totalPrice: String? = null
    //定金
    var additionalCosts: String? = null
    //平台服务费
    var serverCharge: String? = null
    //订单状态
    var orderStatus: Int? = null
    //导游真实姓名（由ID找回）
    var guideRealName: String? = null
    //取消原因（自己统计）
    var cancelReason: String? = null
    //导游昵称（由id找回）
    var guideName: String? = null


    var demandId: Long? = null
    //开始时间
    var startTime: Long = 0
    //旅行社头像
    var TAIcon: String? = null
    //旅行社名字
    var TAName: String? = null
    /**
     * The explicit JVM name keeps this function's bytecode name apart from the getter generated
     * for the `TAName` property, which would otherwise clash.
     */
    @JvmName("getTANameOf") fun getTAName() = TAName
    //结束时间
    var endTime: Long = 0
    //订单号
    var order_no: String = ""
    //游客头像
    var visitorIcon: String? = null
    //游客名字
    var visitorName: String? = null
    //出行目的地
    var explain: String? = null
    //游客数量
    var visitorNum: String? = null
    //拒绝原因
    var refuseReason: String? = null
    //是否有车
    var isCar: Int? = null
    //java中不会为空，表示第几次退款
    var refundNum:Int = 0
    //退款原因
    var refund: List<OrderInfo.Refund>? = null

    //接车时间
    var carTimeInfo: List<CarTimeInfo>? = null

    var groupId: String? = null

    //接车相关
    //车费
    var carServerPrice:String?=null

    //集合地点
    var endLocation:String?=null

    class Refund : BaseEntity() {
        var refundReason1: String? = null
        var refundReason2: String? = null
    }

    class CarTimeInfo:BaseEntity(){
       var carTime:Long ?= null
    }
    override fun equals(other: Any?): Boolean {
        // Only `order_no` is compared. Every other field, including `id`, is ignored.
        return other is OrderInfo
                && TextUtils.equals(order_no, other.order_no)
    }

    override fun hashCode(): Int {
        // Hashes the same field that `equals` compares, so equal orders land in the same hash
        // bucket.
        return order_no?.hashCode() ?: 0
    }

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Prefers the real name and falls back to `guideName` when `guideRealName` is null or empty.
     * For example, `guideRealName` "" returns `guideName`.
     */
    fun guideDisplayName() = if (guideRealName.isNullOrEmpty()) guideName else guideRealName

    fun orderStatusDesc(): String {
        // Statuses 5 and 6 embed `refundNum`, so status 5 with `refundNum` 2 gives 对方申请退款(2次).
        // Null and 7 give an empty string. Any other value is logged and also gives an empty
        // string.
        return when (this.orderStatus) {
            null -> ""
            0 -> "已取消"
            1 -> "新订单(待处理)"
            2 -> "等待对方支付(已同意)"
            3 -> "对方已支付"
            4 -> "对方尚未支付(已拒绝)"
            5 -> "对方申请退款(${refundNum}次)"
            6 -> "申请退款中(${refundNum}次)"
            7 -> ""
            8 -> "已取消(已退款)"
            9 -> "申请退款失败"
            10 -> "对方未支付(已过期)"
            11 -> "申请退款(已过期)"
            else -> {
                loge(this, "getOrderStatusDesc unhandled orderStatus [${this.orderStatus}]")
                ""
            }
        }
    }
}
