/*
 * Carries the CertificateInfo fields minus id, userId, userType and status, so a copy made through
 * convertBy leaves those four out. The two classes list the same eighteen fields by hand, so they
 * must stay in step. A field added to one class, or left out of convertBy, is silently lost in the
 * copy.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity

class CertificateInfoRequest : BaseEntity() {
    var identityName: String? = null
    var identityIdNum: String? = null
    var identityPhoto: String? = null
    var identityPhotoCon: String? = null
    var identityPhotoFace: String? = null
    var driveNum: String? = null
    var driveEndTime: Long? = null
    var drivePhoto: String? = null
    var drivingCarNum: String? = null
    var drivingEndTime: Long? = null
    var drivingPhoto: String? = null
    var carNumPhoto: String? = null
    var carPhoto: String? = null
    var carType: Long? = null
    var forceSafeEndTime: Long? = null
    var forceSafePhoto: String? = null
    var businessSafeEndTime: Long? = null
    var businessSafePhoto: String? = null

    companion object {
        /**
         * Builds a fresh instance and assigns each of the eighteen shared fields straight across
         * with no checks. Nulls stay null and the Long times pass through unchanged; for example,
         * an entity with driveEndTime 0 gives a request with driveEndTime 0.
         */
        fun convertBy(entity: CertificateInfo) : CertificateInfoRequest {
            val req = CertificateInfoRequest()
            req.identityName = entity.identityName
            req.identityIdNum = entity.identityIdNum
            req.identityPhoto = entity.identityPhoto
            req.identityPhotoFace = entity.identityPhotoFace
            req.identityPhotoCon = entity.identityPhotoCon
            req.driveNum = entity.driveNum
            req.driveEndTime = entity.driveEndTime
            req.drivePhoto = entity.drivePhoto
            req.drivingCarNum = entity.drivingCarNum
            req.drivingEndTime = entity.drivingEndTime
            req.drivingPhoto = entity.drivingPhoto
            req.carNumPhoto = entity.carNumPhoto
            req.carPhoto = entity.carPhoto
            req.carType = entity.carType
            req.forceSafeEndTime = entity.forceSafeEndTime
            req.forceSafePhoto = entity.forceSafePhoto
            req.businessSafeEndTime = entity.businessSafeEndTime
            req.businessSafePhoto = entity.businessSafePhoto
            return req
        }
    }
}
