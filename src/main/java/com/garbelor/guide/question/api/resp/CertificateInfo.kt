/*
 * Mutable record whose fields, apart from id and status, are nullable and start as null, so any
 * subset may be filled; CertificateInfoRequest.convertBy copies every field here except id,
 * userId, userType and status.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity

class CertificateInfo : BaseEntity() {
    /**
     * Starts at 0 rather than null, so an unset id reads the same as an id of 0.
     */
    var id = 0L
    var userId: Long? = null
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
    var userType: Int? = null
    /**
     * Every new instance starts with 1; nothing in this class sets another value.
     */
    var status = 1
}
