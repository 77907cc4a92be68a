/*
 * Marquee message entity that serves as both envelope and list item. extraReal returns
 * data.messageList, so data must be assigned first, and each item carries a type, a count, content
 * and the participating user.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**帖子跑马灯条目(获得和被踩数据复用同一个)*/
class QuestionMarqueeInfo : ApiEntity() {
    lateinit var data: QuestionMarqueeInfo
    lateinit var messageList: List<QuestionMarqueeInfo>

    var id = 0L

    //（1、老用户赠送奖励信息；2、老用户邀请新用户，并且新用户提交新手引导全部答案；3、系统赠送新手用户题目奖励）
    var type = 0

    //用户id
    var userId: Long? = null

    //文字内容
    var content: String? = null

    //提问的用户身份类型（0-导游；1-用户；2-管理员）
    var userType: Int? = null

    //次数
    var count = 0

    //参与用户
    var userObj: GuideInfo? = null

    override fun extraReal() = data.messageList
}
