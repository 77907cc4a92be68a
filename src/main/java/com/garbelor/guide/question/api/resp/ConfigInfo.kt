/*
 * Holds one config entry, whose type defaults to 1. extraReal needs data assigned first, then
 * returns its configData list.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

class ConfigInfo : ApiEntity() {
    var type = 1
    var content: String? = null

    override fun extraReal(): Any = data.configData

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var configData: List<ConfigInfo>
    }
}
