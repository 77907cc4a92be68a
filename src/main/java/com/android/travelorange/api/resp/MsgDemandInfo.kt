/*
 * Models a demand message response. One class serves as both the outer wrapper, whose data holds a
 * nested instance carrying messageList, and each listed message, whose type picks its display
 * text.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 请求返回的需求相关信息
 */
class MsgDemandInfo : ApiEntity() {
    var demandId: Long? = null //需求id

    lateinit var messageList: MutableList<MsgDemandInfo>//消息列表
    lateinit var data: MsgDemandInfo
    var createTime:Long=0L//创建时间
    var isRead:Int=0//是否已读

    var content: String? = null
    var type: Int? = null //消息类型，见 info()
    var demandObj: DemandInfo? = null
    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Reads through the lateinit data, so data must be filled first or the access throws.
        return data.messageList
    }

    fun info():String{
        // Several codes share a text (1 and 4, 7 and 10, 8 and 9). A null or unlisted code gives
        // an empty string.
        return when(type){
            1->"你已报名此需求"
            2->"恭喜你被指派为该需求导游"
            3->"你的需求指派已取消"
            4->"你已报名此需求"
            5->"恭喜你被指派为该需求导游"
            6->"你的需求指派已取消"
            7->"该需求已经指派其他导游"
            8->"你已取消报名此需求"
            9->"你已取消报名此需求"
            10->"该需求已经指派其他导游"
            else->""
        }
    }
}
