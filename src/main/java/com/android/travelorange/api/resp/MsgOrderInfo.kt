package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 消息中心 : 验证列表 （游客 导游 都有）
 */
class MsgOrderInfo : ApiEntity() {

    //申请记录id
    var id: Long = 0
    //用户id
    var userId: Long? = null
    //是否已读  0：未读  1：已读
    var isRead: Int = 0
    //1 预约了我(被申请) 3游客预约了你并且已经付款的时候  5 申请退款   8订单取消 9 审核失败
    var orderStatus: Int? = null
    // 申请发起方用户类型 1游客  2导游 3平台
    var applyUserType: Int? = null
    //订单号
    var order_no: String? = null
    //订单消息内容
    var content: String? = null
    //创建时间
    var createTime: Long = 0
    var userType: Int? = null // userType= 1 游客消息
    // userType= 2 ta消息,userType=3导游消息
    //订单内容
    lateinit var orderInfo: OrderInfo

    lateinit var data: MsgOrderInfo
    lateinit var messageList: List<MsgOrderInfo>

    /**
     * Needs data set; returns the nested messageList, not this object.
     */
    override fun extraReal(): Any = data.messageList

    fun info(): String {
        // Names the buyer: 1 visitor, 3 TA, 10 platform. Any other value, including 2, gives an
        // empty name.
        val payName = when (orderInfo.buyUserType) {
            1 -> orderInfo.visitorName // 游客
            3 -> orderInfo.getTAName() // ta
            10 -> "旅游桔平台" // 平台
            else -> ""
        }
        // Unlike the buyer name, type 2 maps here to the guide.
        val refundName = when (applyUserType) {
            1 -> orderInfo.visitorName// 游客
            2 -> orderInfo.guideDisplayName()// 导
            3 -> orderInfo.getTAName() // ta
            10 -> "旅游桔平台" // 平台
            else -> ""
        }
        // Statuses 1, 3 and 5 use the buyer name, 8 and 9 the applicant name. Any other status
        // gives "".
        return when (orderStatus) {
            1 -> "${payName}预约了你。"// 预约了我(被申请)
            3 -> "${payName}预约了你并且已经付款！"// 游客预约了你并且已经付款的时候
            5 -> "${payName}已经发起退款申请。"
            8 -> "用户${refundName}发起的退款申请审核成功，订单已取消。"
            9 -> "用户${refundName}发起的退款申请审核失败。"
            else -> ""
        }
    }

}
