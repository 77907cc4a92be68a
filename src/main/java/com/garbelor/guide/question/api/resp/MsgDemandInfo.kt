/*
 * Models a demand message; the class serves as both the list entry and the response envelope, with
 * extraReal returning data's messageList, while info turns type into a notice.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/** 需求消息 **/
class MsgDemandInfo : ApiEntity() {
    lateinit var demandObj: DemandInfo
    var content: String? = null
    var createTime: Long = 0
    var demandId: Long? = null
    var isRead = 0
    var type: Int? = null    // 信息类型  1-报名需求，2-被指派为需求导游，3-需求指派已取消

    lateinit var data: Wrapper

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    class Wrapper : BaseEntity() {
        lateinit var messageList: List<MsgDemandInfo>
    }

    fun info(): String {
        // Types outside 1 to 3, including null, yield an empty string.
        when (type) {
            1 -> return "你已报名此需求！"
            2 -> return "恭喜你被指派为该需求导游！"
            3 -> return "你的需求指派已取消！"
            else -> return ""
        }
    }
}
