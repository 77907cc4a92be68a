/*
 * Response entity that groups messages by category. extraReal returns data.messageList, which is a
 * single nested MsgAllInfo rather than a list. Any of its eight nullable category lists may be
 * absent.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class MsgAllInfo : ApiEntity() {

    override fun extraReal(): Any {
        return data.messageList
    }

    var balance: List<MsgBalanceInfo>? = null
    var community: List<MsgCommunityInfo>? = null
    var demand: List<MsgDemandInfo>? = null
    var evaluation: List<MsgEvaInfo>? = null
    var focus: List<MsgConcernInfo>? = null
    var groupUpdate: List<MsgGroupUpdateInfo>? = null
    var order: List<MsgOrderInfo>? = null
    var system: List<MsgSysInfo>? = null
    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var messageList: MsgAllInfo
    }

}
