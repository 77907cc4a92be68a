/*
 * GuideInfo holds the profile of a user whose userType is tourist, guide or agency, and its fields
 * are filled from API responses. Some fields only wrap nested results, such as another user, a
 * list of guides or data. The display helpers read only the raw fields and never change them. They
 * build the shown name, the audit status text, the level badge, the level's experience threshold,
 * the rating percentage, the tour-time label and a profile-completeness percentage. The badge and
 * the header background share the same guideLv tiers, and isAuditedState() picks the badge's
 * colored or gray table.
 */
package com.android.travelorange.api.resp

import com.google.gson.annotations.SerializedName
import android.text.TextUtils
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.business.home.UserConfigEntity
import com.garbelor.guide.question.R
import java.math.BigDecimal

class GuideInfo : ApiEntity() {

    companion object {
        val GENDER_FEMALE = 0
        val GENDER_MALE = 1

        val USER_TYPE_TOURIST = 1
        val USER_TYPE_GUIDE = 2
        val USER_TYPE_AGENCY = 3 //機構?

        /**
         * Entry i holds the badge for level i+1, so there are 18 entries. lvRes uses this table
         * for audited users and LV_GRAY otherwise, so both tables must keep the same length as the
         * cap of 18 in lvRes.
         */
        private val LV_ACTIVATED = intArrayOf(
            R.mipmap.level_a1,
            R.mipmap.level_a2,
            R.mipmap.level_a3,
            R.mipmap.level_a4,
            R.mipmap.level_a5,
            R.mipmap.level_a6,
            R.mipmap.level_a7,
            R.mipmap.level_a8,
            R.mipmap.level_a9,
            R.mipmap.level_a10,
            R.mipmap.level_a11,
            R.mipmap.level_a12,
            R.mipmap.level_a13,
            R.mipmap.level_a14,
            R.mipmap.level_a15,
            R.mipmap.level_a16,
            R.mipmap.level_a17,
            R.mipmap.level_a18
        )

        private val LV_GRAY = intArrayOf(
            R.mipmap.level_b1,
            R.mipmap.level_b2,
            R.mipmap.level_b3,
            R.mipmap.level_b4,
            R.mipmap.level_b5,
            R.mipmap.level_b6,
            R.mipmap.level_b7,
            R.mipmap.level_b8,
            R.mipmap.level_b9,
            R.mipmap.level_b10,
            R.mipmap.level_b11,
            R.mipmap.level_b12,
            R.mipmap.level_b13,
            R.mipmap.level_b14,
            R.mipmap.level_b15,
            R.mipmap.level_b16,
            R.mipmap.level_b17,
            R.mipmap.level_b18
        )

        /**
         * Entry i holds the threshold for level i+1. Its 17 entries mean levels 17 and above all
         * share the last value.
         */
        private val LV_EXP = intArrayOf(49, 99, 199, 399, 599, 899, 1299, 1999, 2999, 4999, 7999, 11999, 17999,24999,34999,49999,79999)

        /**
         * status is compared against these codes. Only STATUS_AUDITED makes isAuditedState() true
         * and gives the colored badges.
         */
        val STATUS_AUDITED = 4
        val STATUS_FAILURE = 3
        val STATUS_AUDIT_ING = 2
        val STATUS_NORMAL = 1

        val CAR_STATUS_AUDITED = 4
        val CAR_STATUS_FAILURE = 3
        val CAR_STATUS_AUDIT_ING = 2
        val CAR_STATUS_NORMAL = 1
    }

    var userId: Long = 0
    var userType: Int? = null
    var nickName: String? = null
    var icon: String? = null
    var lv: Int? = null
    var integral: String? = null
    var evaluation: String? = null
    var realName: String? = null
    var location: String? = null
    var gender: Int? = null
    var birthday: Long? = null
    var legallyNumber: String? = null
    var legallyLanguages: String? = null
    var legallyPhotos: String? = null
    var legallyTime: Long? = null
    var lifeMotto: String? = null
    var status: Int? = null
    var tourTime: Int? = null
    var balance: String? = null
    var myInvitationCode: String? = null
    var fillInvitationCode: String? = null
    var tourStartTime: Long? = null
    var identityNum: String? = null
    var other: String? = null
    var lifeIcon: String? = null
    var experience: String? = null
    var ryToken: String? = null
    var isDishonesty: Int? = null
    /**
     * The property getter already takes the JVM name isDishonesty(), so this function needs a
     * different JVM name to avoid a signature clash.
     */
    @JvmName("isDishonestyOf") fun isDishonesty() = isDishonesty
    var areaCode: String? = null
    var carStatus: Int? = null
    var password: String? = null
    var bonus: String? = null
    var isCashBonus: Int? = null
    var isAllCash: Int? = null
    var guideLv: Int? = null
    var isSelect: Boolean = false
    /**
     * The JSON key isFocus is read into focus as a string. The user counts as focused only when
     * the value is exactly "1".
     */
    @SerializedName("isFocus") var focus: String? = null
    val isFocus: Boolean get() = "1" == focus
    var carInfo: CertificateInfo? = null
    var familiar: List<LocationInfo>? = null
    var minServiceCharge:Int? = null

    /**
     * These lateinit fields are set only by responses that carry them. Reading one before it is
     * assigned throws UninitializedPropertyAccessException.
     */
    lateinit var userObj: GuideInfo
    lateinit var guideObj: GuideInfo

    lateinit var guideList: List<GuideInfo>
    var count: Long = 0
    lateinit var visitorList: List<GuideInfo>

    var userSetup: List<UserConfigEntity>? = null
    lateinit var data: GuideInfo
    var platformId: String? = null

    override fun toString(): String {
        return displayName()
    }


    @JvmOverloads
    fun displayName(lengthLimit: Int = -1): String {
        // A non-empty realName wins over nickName.
        var name = if (realName != null && realName!!.length > 0) realName else nickName
        // A limit of zero or less turns truncation off. For example, limit 4 turns "Alexander"
        // into "Alex..", so the result can run two characters past the limit.
        if (lengthLimit > 0 && name != null && name.length > lengthLimit) {
            name = name.substring(0, lengthLimit)
            name = name + ".."
        }
        // When both names are null, the result is an empty string and never null.
        name = name ?: ""
        return name
    }

    fun isAuditedState(): Boolean {
        // 1.未认证 2认证中 3认证失败 4已认证
        return STATUS_AUDITED == status
    }

    fun isUnAuditState(): Boolean {
        // 1.未认证 2认证中 3认证失败 4已认证
        return STATUS_NORMAL == status//未认证
    }

    fun statusText(): String {
        return when (status) {
            STATUS_NORMAL -> "未认证"
            STATUS_AUDIT_ING -> "认证中"
            STATUS_FAILURE -> "认证失败"
            STATUS_AUDITED -> "已认证"
            else -> ""
        }
    }

    fun carStatusText(): String {
        return when (carStatus) {
            CAR_STATUS_NORMAL -> "未认证"
            CAR_STATUS_AUDIT_ING -> "认证中"
            CAR_STATUS_FAILURE -> "认证失败"
            CAR_STATUS_AUDITED -> "已认证"
            else -> ""
        }
    }

    fun lvRes(): Int {
        var idx = 1

        try {
            // A null lv throws here and the exception is caught, so idx keeps its default of 1.
            idx = lv!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //添加规则限制显示等级
        when {
            // guideLv caps the shown level at 5 when null or ≤1, at 13 when it is 2, and at 18
            // otherwise. For example, lv 15 with guideLv 2 shows level 13.
            guideLv == null || guideLv!! <= 1 -> {
                if (idx > 5) {
                    idx = 5
                }
            }
            guideLv == 2 -> {
                if (idx > 13) {
                    idx = 13
                }
            }
            else -> {
                if (idx > 18) {
                    idx = 18
                }
            }
        }


        // A zero or negative lv is raised to 1, so the index below is never negative.
        if (idx - 1 < 0) {
            idx = 1
        }

        return if (isAuditedState()) LV_ACTIVATED[idx - 1] else LV_GRAY[idx - 1]
    }

    fun lvTypeRes(): Int {
        // header background depends on guideLv
        return when {
            // This uses the same guideLv tiers as the level cap in lvRes, so the header matches
            // the badge range.
            guideLv == null || guideLv!! <= 1 -> {
                R.drawable.integral_header_gradient
            }
            guideLv == 2 -> {
                R.drawable.integral_header_gradient_2
            }
            else -> {
                R.drawable.integral_header_gradient_3
            }
        }
    }


    fun lvExp(): Int {
        var idx = lv
        // A null level or one below 1 falls back to the first threshold.
        if (idx == null || idx < 1) {
            return LV_EXP[0]
        } else {
            // This shifts to a zero-based index. For example, lv 3 gives 199, and lv 20 is clamped
            // to the last entry, 79999.
            idx--
            return if (idx > LV_EXP.size - 1) {
                LV_EXP[LV_EXP.size - 1]
            } else {
                LV_EXP[idx]
            }
        }
    }

    fun rate(): String {
        // The dishonesty flag takes priority over any evaluation score.
        if (isDishonesty == 1) {
            return "失信"
        }
        if (evaluation.isNullOrEmpty().not()) {
            try {
                var score = evaluation!!.toFloat()
                // The score is capped at 5 and then scaled by 20. For example, 4.3 gives "86%" and
                // 7 gives "100%". A score of zero or below, or text that does not parse, falls
                // through to "暂无".
                if (score > 5) {
                    score = 5f
                }
                if (score > 0) {
                    val percent = score * 20
                    return percent.toInt().toString() + "%"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return "暂无"
    }

    fun tourTime(): String? {
        if (tourTime != null) {
            // Only codes 2 to 5 have labels. Any other value, including 1, returns null just like
            // a missing tourTime.
            when (tourTime!!) {
                2 -> return "1年以下"
                3 -> return "1~3年"
                4 -> return "3~5年"
                5 -> return "5年以上 "
            }
            return null
        } else {
            return null
        }
    }

    fun infoDegree(): Float {
        // Seven fields are checked, and each missing or invalid one adds 1 to unWriteCount.
        var count = 7
        var unWriteCount = 0
        if (TextUtils.isEmpty(icon)) unWriteCount++
        if (TextUtils.isEmpty(lifeIcon)) unWriteCount++
        if (TextUtils.isEmpty(nickName)) unWriteCount++
        if (TextUtils.isEmpty(location)) unWriteCount++
        //birthday
        if (birthday != null) {
            // A birthday of 0 counts as unfilled, the same as null.
            if (birthday == 0L) unWriteCount++
        } else {
            unWriteCount++
        }
        if (gender != null) {
            when (gender) {
                // Only 0 and 1, the two gender constants, count as filled.
                0, 1 -> {
                }
                else -> {
                    unWriteCount++
                }
            }
        } else {
            unWriteCount++
        }
        //tourTime：2.1年以下    3.1~3年 4.3~5年  5.5年以上
        if (tourTime != null) {
            when (tourTime) {
                2, 3, 4, 5 -> {
                }
                else -> {
                    unWriteCount++
                }
            }
        } else {
            unWriteCount++
        }


        // For example, 2 unfilled fields give 28.571…, which rounds to 28.6, so the method returns
        // 71.4. The result runs from 0 with nothing filled up to 100 with everything filled.
        val unfilledPercent = unWriteCount * 100f / count

        // The unfilled percentage is rounded half-up to one decimal before it is subtracted from
        // 100.
        var unfilledDecimal = BigDecimal(unfilledPercent.toDouble())
        return 100 - unfilledDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toFloat()
    }

    /**
     * The property isFocus already takes the JVM getter name isFocus(), so this function is
     * renamed on the JVM. It gives the same answer as the property.
     */
    @JvmName("isFocusOf") fun isFocus(): Boolean {
        return "1" == focus
    }

    /**
     * This returns the data field, so it throws if the response did not set data.
     */
    override fun extraReal(): Any {
        return data
    }

}
