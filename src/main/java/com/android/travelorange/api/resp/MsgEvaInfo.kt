/*
 * Models an evaluation message response, nested the same way: the outer object's data holds an
 * instance whose messageList supplies the items. For each item, messageType 1 reads evaInfo and 3
 * reads orderEvaInfo. Other types get empty text, an empty icon, or zero.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 请求返回的评价消息信息
 */
class MsgEvaInfo : ApiEntity() {
    var messageType: Int? = null //1 旅客评价  3 导游评价

    var isRead: Int = 0  //消息状态
    lateinit var data: MsgEvaInfo
    lateinit var messageList: MutableList<MsgEvaInfo>
    lateinit var evaInfo: EvaluationInfo //旅客－－评价导游
    lateinit var orderEvaInfo: EvaluationInfo //导游--评价订单

    var createTime: Long = 0//创建时间

    @Throws(Exception::class)
    override fun extraReal(): Any {
        // As with demand messages, data must be set before this runs.
        return data.messageList
    }

    fun info(): String {
        // Only the field matching messageType is read. A type 1 item may leave orderEvaInfo unset
        // and a type 3 item may leave evaInfo unset.
        return when (messageType) {
            1 -> {
                // 旅客昵称只显示首字，其余以星号代替
                val touristDisplayName = {
                    if (evaInfo.visitorNickName.isNullOrEmpty()) "****"
                    else "${evaInfo.visitorNickName!!.substring(0, 1)}***"
                }
                // For example, a nickname "Abc" shows as "A***".
                touristDisplayName() + "对你发表了评价"
            }
            // The guide's nickname is shown in full, unlike the masked tourist name.
            3 -> "${orderEvaInfo.taObj?.nickName}对你发表了评价"
            else -> ""
        }
    }

    fun mode(): String {
        return when (messageType) {
            1->"tourist"
            3 -> "ta"
            else -> ""
        }
    }

    fun id(): String {
        return when (messageType) {
            1 -> "${evaInfo.id}"
            3 -> "${orderEvaInfo.id}"
            else -> ""
        }
    }

    fun icon():String?{
        return when(messageType){
            1->evaInfo.visitorIcon
            3 -> orderEvaInfo.taObj?.icon
            else->""
        }
    }
    fun evaScore():Int{
        return when(messageType){
            1->evaInfo.evaScore
            3 -> orderEvaInfo.evaScore
            else->0
        }
    }

    fun evaContent():String?{
        return when(messageType){
            1->evaInfo.evaContent
            3 -> orderEvaInfo.evaContent
            else->""
        }
    }

    fun evaTime():Long{
        return when(messageType){
            1->evaInfo.evaTime
            3 -> orderEvaInfo.evaTime
            else->0
        }
    }
}
