/*
 * Describes one car type with its name, description and min and max server strings; extraReal
 * returns the carType list inside the data wrapper, which must be assigned first.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity

/**
 * 车型信息。服务器返回。
 */
class CertificateCarInfo : ApiEntity() {
    var desc: String? = null
    var id: Long = 0
    var maxServer: String? = null
    var minServer: String? = null
    var name: String? = null

    lateinit var data: Wrapper
    override fun extraReal(): Any = data.carType

    class Wrapper : BaseEntity() {
        lateinit var carType: List<CertificateCarInfo>
    }
}
