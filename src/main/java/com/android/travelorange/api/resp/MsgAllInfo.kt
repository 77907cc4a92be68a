/*
 * Models a message response that nests itself twice: extraReal unwraps data, then messageList, to
 * return the object holding the per-category message lists.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

// ========== 以下为:响应

class MsgAllInfo : ApiEntity(){
    lateinit var data :MsgAllInfo
    lateinit var messageList :MsgAllInfo
    var community:List<MsgCommunityInfo>? = null
    var demand:List<MsgDemandInfo>? = null
    var focus:List<MsgConcernInfo>? = null
    var groupUpdate:List<MsgGroupUpdateInfo>? = null
    var system:List<MsgSysInfo>? = null
    var order:List<MsgOrderInfo>? = null
    var evaluation:List<MsgEvaInfo>? = null
    var balance:List<MsgBalanceInfo>? = null


    @Throws(Exception::class)
    override fun extraReal(): Any {
        // Throws if data or data.messageList was never assigned, since both are lateinit.
        return data.messageList
    }
}
