/*
 * Describes one bonus record with the amount gained, and its data wrapper holds the list of
 * records that extraReal returns, so one class serves as both list item and outer response.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class BonusLogInfo : ApiEntity() {
    var id: Long = 0
    /**
     * 请求的目标角色
     */
    var userType: Int? = null
    /**
     * 内容
     */
    var content: String? = null
    var type: Int? = null
    var userId: Long? = null
    /**
     * 获取到的金额
     */
    var bonus: String? = null
    val belongTo: Int? = null
    var createTime: Long = 0

    lateinit var data: Wrapper
    override fun extraReal(): Any = data.bonusList

    class Wrapper: BaseEntity() {
        lateinit var bonusList: List<BonusLogInfo>
    }
}
