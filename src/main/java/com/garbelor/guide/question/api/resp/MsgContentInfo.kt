/*
 * Models a group notice with its sender's names and icon, its pictures and its read count. The
 * nested Wrapper can hold a single notice in noticeInfo or a list in noticeList. extraReal returns
 * the whole wrapper, so the caller reads whichever field it needs.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 例如：
 * {"id":21,"groupId":"f2d7e0eb-ce16-459d-8a24-9059d3801385","publishUserId":15,"publishTime":1578040245000,"noticeType":0,"noticeContent":"啊啊啊","noticePics":null,"readNum":2,"createTime":1578040245000,"nickName":"微信","isUnread":0}
 */
class MsgContentInfo : ApiEntity() {

    var id = 0L
    var groupId: String? = null// 团队ID
    var publishUserId = 0// 发布用户ID
    var publishTime = 0L// 发布时间
    var noticeType: Int? = null// 通知类型 0-文字通知、1-集合照片、2-集体行程单
    var noticeContent: String? = null// 通知内容
    var noticePics: String? = null// 图片path列表，中间用","分隔开。
    var readNum = 0// 已读人数
    var createTime = 0L// 创建时间（时间戳）
    var realName: String? = null// 真实名称
    var nickName: String? = null// 微信名称
    var icon: String? = null// 用户头像
    var isUnread = 0// 未读（0 未读 1 已读）
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var noticeInfo: MsgContentInfo
        lateinit var noticeList: List<MsgContentInfo>
    }

    /**
     * Uses realName when it has text and falls back to nickName when realName is null or empty;
     * the result is null when both are null.
     */
    fun displayName(): String? {
        if (realName.isNullOrEmpty()) return nickName
        return realName
    }

    override fun extraReal(): Any {
        return data
    }
}
