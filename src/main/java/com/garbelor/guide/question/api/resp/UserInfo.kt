/*
 * Response whose data is a UserInfo holding a userType and up to three PersonInfo objects: guide,
 * travel agency and visitor.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.PersonInfo

class UserInfo : ApiEntity() {

    override fun extraReal(): Any = data

    lateinit var data: UserInfo
    var userType: Int? = null
    var guideObj: PersonInfo? = null
    var travelAgencyObj: PersonInfo? = null
    var visitorObj: PersonInfo? = null

}
