/*
 * Models a balance-change message from an API response and turns it into display text. The
 * wrapper's data field holds another instance whose messageList is what extraReal returns, and
 * each listed item carries a messageType plus either groupMoney or cashInfo. info() and status()
 * choose their wording first by messageType, then by the nested type or cashStatus code. Both read
 * lateinit nested objects, so the object matching the message's type must be set before either is
 * called.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.zeroTrim

class MsgBalanceInfo : ApiEntity() {
    override fun extraReal(): Any {
        // Throws if data, or data's messageList, was never assigned, since both are lateinit.
        return data.messageList
    }

    var content: String? = null
    var createTime: Long = 0
    lateinit var data: MsgBalanceInfo
    lateinit var messageList: List<MsgBalanceInfo>
    var id: Long = 0
    var isRead: Int? = null
    var messageType: Int? = null
    var userId: Long? = null
    var userType: Int? = null

    var cashStatus: Int? = null
    lateinit var cashInfo: CashInfo
    lateinit var groupMoney: GroupMoney


    /**
     * 余额变更的description
     */
    fun info(): String {
        // Stays empty for any messageType other than the two constants, and for type or status
        // codes outside the listed ones.
        var description = ""
        when (messageType) {
            TYPE_GROUP_MONEY -> {
                description = when (groupMoney.type) {
                    1 -> "团'${groupMoney.groupName}'的团成员已经全部评价，导服费(${groupMoney.balance.zeroTrim()}元)已经自动转入你的余额中，请注意查收。"
                    2 -> "团'${groupMoney.groupName}'的团成员已经全部评价，但由于有人投诉，需要等待投诉处理结果。"
                    3 -> "团'${groupMoney.groupName}'的投诉处理已经结束，导服费(${groupMoney.balance.zeroTrim()}元)已经转入你的余额中，请注意查收。"
                    // Types 4 and 5 show balance and bonus as two amounts joined by a plus sign,
                    // while types 1 and 3 show balance alone.
                    4 -> "团'${groupMoney.groupName}'已经被设定为问题团，该团的导服费(${groupMoney.balance.zeroTrim()}元+${groupMoney.bonus.zeroTrim()}元)已经从你的余额中扣除。"
                    5 -> "团'${groupMoney.groupName}'问题已经处理，处理结果：导服费(${groupMoney.balance.zeroTrim()}元+${groupMoney.bonus.zeroTrim()}元)已经转入你的账户中。"
                    6 -> "鉴于你在团'${groupMoney.groupName}'收到的好评率达到了优秀标准，你将得到一份来自旅游桔平台的带团奖励金，请注意查收！"
                    else -> ""
                }

            }
            TYPE_CASH_INFO -> {
                // Keyed on the message's own cashStatus, not on cashInfo.status; cashInfo is only
                // read here for the amount.
                description = when (cashStatus) {
                    1 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，已交由相关工作人员处理。"
                    2 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，审核已通过，金额将在24小时内到账,请注意查收"
                    3 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，审核未通过！"
                    4 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，金额已到账"
                    5 -> "你已经申请提现${cashInfo.amount.zeroTrim()}元，转账失败"
                    else -> ""
                }
            }
            else -> {
            }
        }
        return description
    }

    /**
     * 余额提现的状态
     */
    fun status(): String {
        // Unlike info(), an unmatched code inside a known messageType yields the fallback label
        // rather than an empty string; only an unknown messageType gives an empty string.
        return when (messageType) {
            TYPE_GROUP_MONEY -> when (groupMoney.status) {
                1 -> "未到账"
                2 -> "已到账"
                else -> "未知"
            }
            TYPE_CASH_INFO -> when (cashStatus) {
                1 -> "审核中"
                2 -> "审核通过，转款中"
                3 -> "申请不通过"
                4 -> "转账成功"
                5 -> "转账失败"
                else -> "未知"
            }
            else -> ""
        }
    }

    class CashInfo : BaseEntity() {
        var amount: String? = null
        var arrivalTime: Long = 0
        var bankName: String? = null
        var card_no: String? = null
        var createTime: Long = 0
        var id: Long = 0
        var status: Int? = null
        var userId: Long? = null
        var userType: Int? = null

        fun bankInfo(): String {
            // Shows only the last four characters of the card number, e.g. card_no 6222001234
            // gives "bankName (1234)". Numbers shorter than four characters are shown whole, and a
            // null or empty number shows the bank name alone.
            return if (card_no.isNullOrEmpty()) {
                "${bankName ?: ""}"
            } else {
                if ((card_no?.length ?: 0) < 4) {
                    "$bankName ($card_no)"
                } else {
                    val seq = card_no!!.substring(card_no!!.length - 4)
                    "$bankName ($seq)"
                }
            }
        }

        fun isStatusOk(): Boolean {
            // Only code 4 counts; it is the value that status() maps to a successful transfer when
            // read from cashStatus.
            return status == 4
        }
    }

    class GroupMoney : BaseEntity() {
        var balance: String? = null
        var bonus: String? = null
        var createTime: Long = 0
        var groupId: String? = null
        var groupName: String? = null
        var id: Long = 0
        var status: Int? = null
        var type: Int = 0
        var userId: Long? = null
        var userType: Int? = null
    }

    /**
     * Type codes that info() and status() compare against messageType.
     */
    companion object {

        var TYPE_CASH_INFO = 3

        var TYPE_GROUP_MONEY = 4

    }
}
