/*
 * Models one balance message from a server response and turns it into display text. The response
 * arrives as this same type, and its data wrapper holds the actual message list that extraReal
 * returns. Each listed item uses messageType to choose between its cash withdrawal payload and its
 * group account payload. info() builds the sentence shown for the message and status() builds a
 * short label, both branching first on messageType and then on a status or type code. CashInfo
 * also formats the bank card tail and reports transfer success.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.zeroTrim
import com.garbelor.guide.question.api.ApiEntity

class MsgBalanceInfo : ApiEntity() {
    /**
     * The type codes can be read anywhere but changed only inside this class; info() and status()
     * compare messageType against them.
     */
    companion object {
        // 现金信息
        var TYPE_CASH_INFO = 3
            private set
        // 团账户消息
        var TYPE_GROUP_MONEY = 4
            private set
    }
    /**
     * cashInfo : {"id":99,"status":"4","cashType":"1","order_no":1907171626137234,"card_no":"2","money":"0.50","fee":"0.00","amount":"0.50","bankName":"招商银行","region":"河南","subbranch":"nh","refuseReason":"","createTime":1563352141000,"arrivalTime":1563352141000,"userId":12,"userType":3}
     * content :
     * createTime : 1563377600000
     * cashStatus : 4
     * groupMoney : {"id":0,"status":"2","type":"1","groupId":"","groupName":"","balance":"0.00","bonus":"0.00","createTime":0,"userId":0,"userType":0}
     * id : 9
     * isRead : 1
     * messageType : 3
     * userId : 12
     * userType : 3
     */

    lateinit var cashInfo: CashInfo
    var content: String? = null
    var createTime: Long = 0
    /**
     * Message-level withdrawal code that info() and status() read; it is separate from
     * CashInfo.status.
     */
    var cashStatus: Int? = null
    /**
     * Being lateinit, reading it before it is assigned throws, so info() and status() touch it
     * only on the group branch.
     */
    lateinit var groupMoney: GroupMoney
    var id: Long = 0
    var isRead: Int? = null
    var messageType: Int? = null
    var userId: Long? = null
    var userType: Int? = null


    /**
     * Unwraps the response: the message list sits under data, so data must be assigned before this
     * is called.
     */
    override fun extraReal(): Any {
        return data.messageList
    }


    lateinit var data: Wrapper
    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgBalanceInfo>
    }


    /*
     * 账单格式化消息信息
     */
    fun info(): String {
        val messageType = this.messageType
        val cashStatus = this.cashStatus

        // Any type other than 4, including null, falls into the cash branch, where anything but 3
        // yields an empty string.
        return if (messageType == null || messageType != TYPE_GROUP_MONEY) {
            // 提现消息

            when {
                // For example, messageType 7 returns "" here, and cashInfo is never read.
                messageType == null || messageType != TYPE_CASH_INFO -> ""

                // Codes 1 to 5 read cashInfo.amount, so cashInfo must be assigned for them; for
                // example, messageType 3 with cashStatus 4 gives the arrived text.
                cashStatus == 3 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，审核未通过！"

                cashStatus == 4 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，金额已到账"

                cashStatus == 5 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，转账失败"

                cashStatus == 2 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，审核已通过，金额将在24小时内到账,请注意查收"

                cashStatus == 1 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，已交由相关工作人员处理。"

                else -> ""
            }
        } else {
            // type defaults to 0, which falls through to the empty string; codes 4 and 5 show
            // bonus beside balance, and code 6 shows no amount.
            when (groupMoney.type) {
                1 -> "团'${groupMoney.groupName}'的团成员已经全部评价，导服费(${groupMoney.balance.zeroTrim()}元)已经自动转入你的余额中，请注意查收。"

                2 -> "团'${groupMoney.groupName}'的团成员已经全部评价，但由于有人投诉，需要等待投诉处理结果。"

                3 -> "团'${groupMoney.groupName}'的投诉处理已经结束，导服费(${groupMoney.balance.zeroTrim()}元)已经转入你的余额中，请注意查收。"

                4 -> "团'${groupMoney.groupName}'已经被设定为问题团，该团的导服费(${groupMoney.balance.zeroTrim()}元+${groupMoney.bonus.zeroTrim()}元)已经从你的余额中扣除。"

                5 -> "团'${groupMoney.groupName}'问题已经处理，处理结果：导服费(${groupMoney.balance.zeroTrim()}元+${groupMoney.bonus.zeroTrim()}元)已经转入你的账户中。"

                6 -> "鉴于你在团'${groupMoney.groupName}'收到的好评率达到了优秀标准，你将得到一份来自云途平台的带团奖励金，请注意查收！"


                else -> ""
            }
        }
    }

    /*
     * 提现状态
     */
    fun status(): String {
        val messageType = this.messageType
        val cashStatus = this.cashStatus

        return if (messageType == null || messageType != TYPE_GROUP_MONEY) {
            // 提现消息
            when {
                // Unlike an unknown cashStatus, which shows "未知", a message that is neither cash
                // nor group gives "".
                messageType == null || messageType != TYPE_CASH_INFO -> ""

                cashStatus == 1 -> "审核中"

                cashStatus == 2 -> "审核通过，转款中"

                cashStatus == 3 -> "申请不通过"

                cashStatus == 4 -> "转账成功"

                cashStatus == 5 -> "转账失败"

                else -> "未知"
            }
        } else {

            // status is nullable; null and any code other than 1 or 2 show "未知".
            when (groupMoney.status) {
                1 -> "未到账"

                2 -> "已到账"

                else -> "未知"
            }
        }
    }


    class GroupMoney : BaseEntity() {
        /**
         * id : 0
         * status : 2
         * type : 1
         * groupId :
         * groupName :
         * balance : 0.00
         * bonus : 0.00
         * createTime : 0
         * userId : 0
         * userType : 0
         */

        var id: Long = 0
        var status: Int? = null
        var type: Int = 0
        var groupId: String? = null
        var groupName: String? = null
        var balance: String? = null
        var bonus: String? = null
        var createTime: Long = 0
        var userId: Long? = null
        var userType: Int? = null
    }

    class CashInfo : BaseEntity() {
        /**
         * id : 99
         * status : 4 1 审核中 2 审核通过 3不通过 4 转账成功 5转账失败
         * cashType : 1 1支付宝 2微信 3 银行卡
         * order_no : 1907171626137234
         * card_no : 2
         * money : 0.50
         * fee : 0.00
         * amount : 0.50
         * bankName : 招商银行
         * region : 河南
         * subbranch : nh
         * refuseReason :
         * createTime : 1563352141000
         * arrivalTime : 1563352141000
         * userId : 12
         * userType : 3
         */

        var id: Long = 0
        var status: Int? = null
        var cashType: Int? = null
        var order_no: String? = null
        var card_no: String? = null
        var money: String? = null
        var fee:String? = null
        var amount: String? = null
        var bankName: String? = null
        var region: String? = null
        var subbranch: String? = null
        var refuseReason: String? = null
        var createTime: Long = 0
        var arrivalTime: Long = 0
        var userId: Long? = null
        var userType: Int? = null


        /*
         * 银行卡信息
         */
        fun bankInfo(): String {
            // The local copy lets the null check smart-cast, so length and substring can be called
            // on it.
            val carno = this.card_no

            // For example, card_no "6222001234" shows "(1234)" after the bank name; "12" is shown
            // whole; null or empty gives the bank name alone, or "" if that is null too.
            return if (carno.isNullOrEmpty()) bankName ?: ""
            else if (carno.length < 4) "${bankName} ($card_no)"
            else "${bankName} (${carno.substring(carno.length - 4)})"
        }


        fun isStatusOk(): Boolean{
            // Uses this record's own status, where 4 means transfer success per the legend above,
            // not the message-level cashStatus.
            return this.status == 4
        }
    }
}
