package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MsgContentMemberInfo : ApiEntity() {

    var content: String? = null// 消息内容
    var createTime = 0L// 创建时间
    lateinit var data: Wrapper
    var groupId: String? = null// 资料完善不为空
    var icon: String? = null// 发送者头像
    var id = 0L// 消息id
    var isRead = 0 // 是否已读 0未读 1已读
    var nickName: String? = null// 发送者微信昵称
    var noticeId: Long? = null// 需求id
    var noticeType: Int? = null//0：文字；1：资料完善；2：申请入团；3：审核结果 4:代办提醒 5:出发审查
    var userId = 0L// 接收者id
    var userType: Int? = null// 接收者用户身份 1领队 2导游

    class Wrapper : BaseEntity() {
        lateinit var relationList: List<MsgContentMemberInfo>
    }

    override fun extraReal(): Any {
        // Unwraps to relationList and throws if data was never assigned.
        return data.relationList
    }
}
