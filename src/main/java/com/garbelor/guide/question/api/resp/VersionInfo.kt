/*
 * Response type for app versions; extraReal unwraps to the version list, and each entry has a
 * type, a code, an update flag stored as an Int, a URL and notes.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class VersionInfo : ApiEntity() {

    override fun extraReal(): Any = data.version

    lateinit var data: Wrapper
    class Wrapper : BaseEntity() {
        lateinit var version: List<VersionInfo>
    }

    var versionType: Int? = null
    var versionCode: Int = 0
    var isUpdate: Int = 0
    var updateUrl: String? = null
    var updateInfo: String? = null

}
