/*
 * Describes a certificate vehicle type. extraReal returns data.carType, the list nested under
 * data, and throws if parsing left either lateinit field unset.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 描述：证书车辆参数信息
 */
class CertificateCarInfo : ApiEntity() {

    var desc: String? = null

    var id: Long = 0

    var name: String? = null

    var minServer: String? = null

    var maxServer: String? = null

    lateinit var carType: List<CertificateCarInfo>

    /**
     * 用于解析列表
     *
     */
    lateinit var data: CertificateCarInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.carType
    }
}
