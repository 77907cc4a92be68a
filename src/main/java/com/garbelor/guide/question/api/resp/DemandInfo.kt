/*
 * Models one tour demand from an API response and turns its coded fields into display strings.
 * Integer codes map to fixed labels, where 0 means no limit and unknown codes give an empty
 * string. Cost helpers combine numeric strings with a sign flag. extraReal hands back the nested
 * Wrapper holding a demand list and a single demand.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.calendar
import com.garbelor.guide.question.zeroTrim

import java.util.Calendar

class DemandInfo : ApiEntity() {

    var id: Long = 0
    var userId: Long? = null
    var visitorNum: String? = null
    var groupNature: Int? = null
    var title: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var description: String? = null
    var guideGender: Int? = null
    var guideLanguage: String? = null
    var orderFood: Int? = null
    var guideAge: Int? = null
    var guideLv: Int = 0
    var guideNum: Int? = null
    var extraCost: String? = null
    var extraSymbol: Int? = null
    var custmizeEva: Int? = null
    var assignNum: Int? = null
    var status: Int? = null
    var seeNum: Long = 0
    var browseNum: Int = 0
    var isCollection: Int = 0
    var isSignUp: Int = 0
    var signNum: Int = 0
    var isAdminCreate: Int? = null
    var image: String? = null
    var endLocation: String? = null
    var guideCost: String? = null
    var guideExtraCost: String? = null
    var guideExtraCostSymbol: Int? = null
    var collectionNum: Int = 0
    var userType: Int = 0
    var createTime: Long = 0
    var appStatus: Int? = null

    /**
     * Must be assigned before it is read, since reading a lateinit property too early throws
     * UninitializedPropertyAccessException.
     */
    lateinit var taInfo: TaInfo

    lateinit var data: Wrapper

    /**
     * The recruiting wording appears only while appStatus is 1 and the Calendar built from
     * startTime lies after now; any other status or a past start gives the assigned wording.
     */
    fun info(): String {
        return if (appStatus == 1 && calendar(startTime).after(Calendar.getInstance())) {
            "该团已经有${signNum}名导游报名！\n快来报名吧！"
        } else {
            "该团已经指派了导游！\n再接再厉吧！"
        }
    }

    /**
     * Zero or a negative level means no requirement; guideLv 3, for example, gives the
     * level-3-or-above label.
     */
    fun guideLv(): String {
        return if (guideLv <= 0) "不限" else "${guideLv}级或以上"
    }

    /**
     * Uses the same two-part test as info(), so both labels switch together.
     */
    fun appStatus(): String {
        return if (appStatus == 1 && calendar(startTime).after(Calendar.getInstance())) "招募中" else "已结束"
    }

    fun type(): String {
        return when (groupNature) {
            1 -> "地陪"
            2 -> "全陪"
            3 -> "全兼地"
            0 -> "不限"
            else -> ""
        }
    }

    fun guideGender(): String = when (guideGender) {
        1 -> "男"
        0 -> "女"
        2 -> "不限"
        else -> ""
    }

    fun guideAge(): String = when (guideAge) {
        1 -> "20~30"
        2 -> "30~40"
        3 -> "40~50"
        4 -> "50~60"
        0 -> "不限"
        else -> ""
    }

    fun guideLanguage(): String {
        if (guideLanguage.isNullOrEmpty()) {
            return "不限"
        }
        return guideLanguage!!
    }

    fun orderFood(): String = when (orderFood) {
        1 -> "需要导游订餐"
        2 -> "不需要导游订餐"
        0 -> "不限"
        else -> ""
    }

    /**
     * Returns an empty string unless all three inputs are present. The extra cost is added when
     * guideExtraCostSymbol is 1 and subtracted for any other value, so "100" and "20" with symbol
     * 2 give 80.0 before zeroTrim. Non-numeric text makes toFloat throw NumberFormatException.
     */
    fun guideRealCost(): String {
        if (guideCost.isNullOrEmpty() || guideExtraCost.isNullOrEmpty() || guideExtraCostSymbol == null) {
            return ""
        }
        return (guideCost!!.toFloat() + guideExtraCost!!.toFloat() * (if (guideExtraCostSymbol == 1) 1 else -1)).toString().zeroTrim()
    }

    /**
     * Symbol 1 keeps the value and any other symbol negates it, so "15" with symbol 0 gives -15.0
     * before zeroTrim.
     */
    fun extraCost(): String {
        if (extraCost.isNullOrEmpty() || extraSymbol == null) {
            return ""
        }
        return (extraCost!!.toFloat() * (if (extraSymbol == 1) 1 else -1)).toString().zeroTrim()
    }

    /**
     * Returns the Wrapper rather than this entity, and throws if data was never assigned.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    class Wrapper : BaseEntity() {
        lateinit var demandList: List<DemandInfo>
        lateinit var demandInfo: DemandInfo
    }

    class TaInfo : BaseEntity() {
        var userType: Int? = null
        var userId: Long? = null
        var icon: String? = null
        var nickName: String? = null
        var experience: String? = null
        var num: String? = null
        var balance: String? = null
        var integral: String? = null
        var address: String? = null
        var telephone: String? = null
        var isMember: Int? = null
    }
}
