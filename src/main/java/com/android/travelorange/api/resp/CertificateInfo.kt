/*
 * Holds one user's certificate record as read from the API: identity card, driving licence,
 * vehicle licence, vehicle and plate photos, compulsory and commercial insurance, operating permit
 * and road transport permit fields. CertificateInfoRequest.convertBy reads this object and copies
 * every certificate field across, leaving out id, userId, userType and status.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity

class CertificateInfo : BaseEntity() {
    /**
     * Stays 0 when no id is set, and convertBy does not carry it into the request.
     */
    var id: Long = 0

    /**
     * userId, userType and status have no counterpart in CertificateInfoRequest, so they are
     * dropped when a request is built from this record; status alone is non-null and starts at 1.
     */
    var userId: Long? = null

    /**
     * 用户类型
     */
    var userType: Int? = null

    /**
     * 状态
     */
    var status = 1

    /**
     * 身份证姓名
     */
    var identityName: String? = null

    /**
     * 身份证号
     */

    var identityIdNum: String? = null
    /**
     * 身份证证件地址
     */
    var identityPhoto: String? = null

    /**
     * 身份证人像面地址
     */
    var identityPhotoFace: String? = null

    /**
     * 身份证国徽面地址
     */
    var identityPhotoCon: String? = null

    /**
     * 驾驶证号
     */
    var driveNum: String? = null

    /**
     * 驾驶证有效期
     */
    var driveEndTime: Long? = null

    /**
     * 驾驶证证件地址
     */
    var drivePhoto: String? = null

    /**
     * 行驶车号
     */
    var drivingCarNum: String? = null

    /**
     * 行驶证有效期
     */
    var drivingEndTime: Long? = null

    /**
     * 行驶证证件地址
     */
    var drivingPhoto: String? = null

    /**
     * 车牌照片
     */
    var carNumPhoto: String? = null

    /**
     * 车辆照片
     */
    var carPhoto: String? = null


    /**
     * 车辆类型
     */
    var carType: Long? = null


    /**
     * 强制险有效期结束时间
     */
    var forceSafeEndTime: Long? = null

    /**
     * 强制险图片地址
     */
    var forceSafePhoto: String? = null

    /**
     * 商业险有效期结束时间
     */
    var businessSafeEndTime: Long? = null

    /**
     * 商业险照片地址
     */
    var businessSafePhoto: String? = null

    /**
     * 准营证
     */
    var quasiBankLicense: String? = null

    /**
     * 准营证照片
     */
    var quasiBankLicenseFace: String? = null


    /**
     * 道路运输许可证号
     */
    var transportPermitNum: String? = null

    /**
     * 道路运输许可证图片
     */
    var transportPermitFace: String? = null


}
