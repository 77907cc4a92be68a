/*
 * Describes a message response in which data wraps a count and a messageList of entries of this
 * same class, each carrying content and sender fields; extraReal returns only that list.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class QuestionMarqueeInfo : ApiEntity() {

    var content: String? = null
    lateinit var data: Wrapper
    var id: Long = 0
    var type: Int = 0
    var userId: Long? = null
    var userObj: PersonInfo? = null
    var userType: Int? = null

    override fun extraReal(): Any = data.messageList

    class Wrapper : BaseEntity() {
        var count: Int = 0
        lateinit var messageList: List<QuestionMarqueeInfo>
    }

}
