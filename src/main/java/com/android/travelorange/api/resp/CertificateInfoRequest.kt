/*
 * Carries the same 22 certificate fields as CertificateInfo, with the same names and types, but
 * without id, userId, userType or status. convertBy in the companion builds one from a
 * CertificateInfo, so a fetched record can be turned straight into this shape; every field is
 * nullable and starts as null.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity

class CertificateInfoRequest : BaseEntity() {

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

    companion object {
        /**
         * Copies each of the 22 fields from entity by plain assignment, passing nulls through
         * unchanged; reassigning a field on entity afterwards does not change the returned object.
         * A field added to both classes must also get a line here, or it stays null in every
         * converted request.
         */
        fun convertBy(entity: CertificateInfo): CertificateInfoRequest {
            // apply runs the assignments with the new instance as receiver, so the bare names on
            // the left are this request's fields and entity.x is the source.
            return CertificateInfoRequest().apply {
                identityName = entity.identityName
                identityIdNum = entity.identityIdNum
                identityPhoto = entity.identityPhoto
                identityPhotoFace = entity.identityPhotoFace
                identityPhotoCon = entity.identityPhotoCon
                driveNum = entity.driveNum
                driveEndTime = entity.driveEndTime
                drivePhoto = entity.drivePhoto
                drivingCarNum = entity.drivingCarNum
                drivingEndTime = entity.drivingEndTime
                drivingPhoto = entity.drivingPhoto
                carNumPhoto = entity.carNumPhoto
                carPhoto = entity.carPhoto
                carType = entity.carType
                forceSafeEndTime = entity.forceSafeEndTime
                forceSafePhoto = entity.forceSafePhoto
                businessSafeEndTime = entity.businessSafeEndTime
                businessSafePhoto = entity.businessSafePhoto
                quasiBankLicense = entity.quasiBankLicense
                quasiBankLicenseFace = entity.quasiBankLicenseFace
                transportPermitNum = entity.transportPermitNum
                transportPermitFace = entity.transportPermitFace
            }
        }
    }

}
