/*
 * Describes one balance change record, and through its data wrapper the list of such records that
 * extraReal returns, so the same class serves as both the list item and the outer response.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class BalanceLogInfo : ApiEntity() {
    /**
     * 余额变化
     */
    var balance: String? = null
    var id: Long = 0
    /**
     * 请求的目标角色
     */
    var userType: Int? = null
    val belongTo: Int? = null
    /**
     * 内容
     */
    var content: String? = null
    /**
     * 创建时间
     */
    var createTime: Long = 0
    /**
     * 目标id
     */
    var userId: Long? = null
    /**
     * 类型
     */
    var type: Int? = null

    /**
     * Must be assigned before extraReal is called, or the lateinit read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: Wrapper
    override fun extraReal(): Any = data.balanceList

    class Wrapper : BaseEntity() {
        lateinit var balanceList: List<BalanceLogInfo>
    }
}
