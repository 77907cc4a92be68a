/*
 * Holds one order message and a wrapper for a list of them. extraReal returns the wrapped list.
 * info builds the display text from orderStatus, applyUserType and the nested orderInfo. data and
 * orderInfo are lateinit, so both must be set before these methods are called.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MsgOrderInfo : ApiEntity() {

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgOrderInfo>
    }

    var applyUserType: Int? = null
    var content: String? = null
    var createTime: Long = 0
    lateinit var data: Wrapper
    var id: Long = 0
    var isRead = 0
    var messageType: Int? = null
    lateinit var orderInfo: OrderInfo
    var orderStatus: Int? = null
    var order_no: String? = null
    var userId: Long? = null
    var userType: Int? = null

    /**
     * Reading data or messageList before either is assigned throws
     * UninitializedPropertyAccessException.
     */
    override fun extraReal(): Any = data.messageList

    fun info(): String {
        val value = orderInfo

        // display name of the paying side, by its user type code
        val name = when (value.buyUserType) {
            1 -> value.visitorName
            3 -> value.TAName
            10 -> "伴个桔子平台"
            else -> ""
        }
        // display name of the side that applied for the refund
        val applyName = when (applyUserType) {
            1 -> value.visitorName
            // Code 2 is matched only here; a buyUserType of 2 falls to else, giving an empty payer
            // name.
            2 -> value.guideDisplayName()
            3 -> value.TAName
            10 -> "伴个桔子平台"
            else -> ""
        }
        // message text by order status code
        return when (orderStatus) {
            1 -> "${name}预约了你。"
            3 -> "${name}预约了你并且已经付款！"
            5 -> "${name}已经发起退款申请。"
            8 -> "用户${applyName}发起的退款申请审核成功，订单已取消。"
            9 -> "用户${applyName}发起的退款申请审核失败。"
            else -> ""
        }
    }
}
