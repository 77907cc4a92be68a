/*
 * Holds one demand record, or a server reply that wraps one in data, demandInfo or demandList,
 * because the same class is used for both. Raw numeric codes and string amounts from the server
 * are turned into Chinese display text by the formatter methods. The cost methods parse the string
 * amounts and apply sign flags, and guideTotalCost and simpleInfo build on guideRealCost.
 * extraReal hands back data, so the response must have filled data before extraReal is called.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity
import com.android.travelorange.Candy
import com.android.travelorange.api.ApiEntity
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.calendar
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.zeroTrim
import com.google.gson.reflect.TypeToken
import java.util.Calendar

class DemandInfo : ApiEntity() {
    /**
     * This is lateinit, so reading it before it is assigned (as extraReal does) throws
     * UninitializedPropertyAccessException.
     */
    lateinit var data: DemandInfo
    lateinit var demandList: List<DemandInfo>
    lateinit var demandInfo: DemandInfo
    var chooseList: MutableList<ApplyInfo>? = null//已经指派的导游
    var signUpList: MutableList<ApplyInfo>? = null

    var evaNum = 0//该发布需求被评价过的次数
    var endLocation: String? = null
    var id: Long = 0
    var startTime: Long = 0//开始时间
    var endTime: Long = 0//结束时间
    var minGuideAge: Int = 0//最小导游年龄
    var guideAge: Int = 0//最大导游年龄
    var guideLv: Int = 0//导游等级
    var orderFood: Int? = null  //是否订餐 1订餐 2不需要订餐
    var guideGender: Int? = null//导游性别 0女 1男
    var departure: String? = null //出发地
    var createTime: Long = 0
    var appStatus: Int? = null // 1 未结束
    var signNum: Int = 0//已经报名多少人
    private var taObj: TaInfo? = null
    private var taInfo: TaInfo? = null
    /**
     * Returns taObj when it is set, falls back to taInfo otherwise, and returns null if neither is
     * present.
     */
    fun taInfo() = taObj ?: taInfo// 优先使用taObj

    var isCollection: Int = 0//是否收藏 1是 0否
    @JvmName("isCollectionOf") fun isCollection() = isCollection
    @JvmName("setCollectionOf") fun setCollection(collection: Int) { isCollection = collection }
    var isSignUp: Int = 0
    @JvmName("isSignUpOf") fun isSignUp() = isSignUp
    @JvmName("setSignUpOf") fun setSignUp(signUp: Int) { isSignUp = signUp }
    var isTelephone: Int = 0//是否打电话 1要 0 不要
    var status: Int? = null
    var shareNum: Int = 0//分享量
    /**
     * Any code outside 1–8, including the default 0, yields "", which the featureInfos methods
     * treat as "no tag".
     */
    fun groupType() = when (groupType) {
        1 -> "老年团"
        2 -> "学生团"
        3 -> "亲子团"
        4 -> "企业团"
        5 -> "政务团"
        6 -> "购物团"
        7 -> "纯玩团"
        8 -> "自由行"
        else -> ""
    }

    /**
     * endLocation is a JSON array of DestinationEntity, joined using each entry's toString; when
     * it is null or empty the destination shows as "~". The guide count is appended only when
     * guideNum is above 0, and null counts as 0.
     */
    fun simpleInfo(): String {
        var endLocationInfo = "~"
        if (!endLocation.isNullOrEmpty()) {
            val endLocationList: List<DestinationEntity> =
                fromJson(endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
            endLocationInfo = endLocationList.joinToString(separator = Candy.DOT_SEPARATOR)
        }
        val head = "$departure" + "出发前往${endLocationInfo}，导服费${guideRealCost()}元/天。"
        return head + (if ((guideNum ?: 0) > 0) "需要导游${guideNum}位" else "")
    }

    fun timeRangeInfo() = "${secondsDayTimeInfo(startTime, "MM-dd_CH")}~${secondsDayTimeInfo(endTime, "MM-dd_CH")}"

    fun timeRangeInfoAll(): String {
        // The "(N天)" suffix is added only when the interval is greater than 1.
        val timeInterval = Candy.timeInterval(calendar(endTime), calendar(startTime))
        return "${secondsDayTimeInfo(startTime, "MM-dd_CH")}~${secondsDayTimeInfo(endTime, "MM-dd_CH")}${
        if (timeInterval <= 1) "" else "(${timeInterval}天)"
        }"
    }

    /**
     * Multiplies the day interval by the per-day cost. For example, 3 days at "300" gives "￥900".
     * If guideRealCost() is "" or not an integer string, toInt throws, and the catch returns "".
     */
    fun guideTotalCost() = try {
        "￥${Candy.timeInterval(calendar(endTime), calendar(startTime)) * guideRealCost().toInt()}"
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }

    fun info(): String {
        // Open recruitment needs both appStatus 1 and a start time still in the future; every
        // other case falls to the assigned message.
        return if (appStatus == 1 && calendar(startTime).after(Calendar.getInstance())) {
            "该团已经有${signNum}名导游报名！\n快来报名吧！"
        } else {
            "该团已经指派了导游！\n再接再厉吧！"
        }
    }

    fun guideLv() = if (guideLv <= 0) "不限" else "$guideLv" + "级或以上"
    /**
     * This uses the same condition as info(), so the two texts stay consistent only if both are
     * changed together.
     */
    fun appStatus() = if (appStatus == 1 && calendar(startTime).after(Calendar.getInstance())) {
        "招募中"
    } else {
        "已结束"
    }

    var groupNature: Int? = null

    fun type() = when (groupNature) { //1 地陪 2 全陪 3 全兼地
        1 -> "地陪"
        2 -> "全陪"
        3 -> "全兼地"
        0 -> "不限"
        else -> ""
    }

    fun guideGender() = when (guideGender) {
        1 -> "男"
        0 -> "女"
        2 -> "不限"
        else -> ""
    }

    /**
     * A 0 on either bound means that side is open. For example, min 25 and max 0 gives "25以上".
     */
    fun guideAge() = when {
        guideAge == 0 && minGuideAge == 0 -> "不限"
        guideAge == 0 -> "$minGuideAge" + "以上"
        minGuideAge == 0 -> "$guideAge" + "以下"
        else -> "$minGuideAge~$guideAge"
    }

    var guideLanguage: String? = null
    fun guideLanguage() = if (guideLanguage.isNullOrEmpty()) {
        "不限"
    } else  {
        guideLanguage!!
    }

    fun orderFood() = when (orderFood) {
        1 -> "需要导游订餐"
        2 -> "不需要导游订餐"
        0 -> "不限"
        else -> ""
    }

    var groupType: Int = 0
    var count: Int = 0
    var userId: Long? = null
    var collectionNum: Int = 0
    var guideNum: Int? = null
    var title: String? = null
    var userType: Int = 0
    var description: String? = null
    var image: String? = null
    var visitorNum: String? = null
    var guideCost: String? = null
    var guideExtraCost: String? = null
    var guideExtraCostSymbol: Int? = null

    /**
     * Returns "" unless all three fields are present. A symbol of 1 adds the extra amount and any
     * other value subtracts it: "300", "50" and symbol 2 give 250.0 before zeroTrim. Non-numeric
     * text makes toFloat throw, and nothing here catches it.
     */
    fun guideRealCost(): String {
        if (guideCost.isNullOrEmpty() || guideExtraCost.isNullOrEmpty() || guideExtraCostSymbol == null) {
            return ""
        }
        val guideCostF = guideCost!!.toFloat()
        val guideExtraCostF = guideExtraCost!!.toFloat()
        return (guideCostF + guideExtraCostF * (if (guideExtraCostSymbol == 1) 1 else -1)).toString().zeroTrim()
    }

    var extraCost: String? = null
    var extraSymbol: Int? = null
    var seeNum: Long = 0

    /**
     * The sign rule matches guideRealCost, and the result is "" when either the amount or the
     * symbol is missing.
     */
    fun extraCost(): String {
        var realExtraCost = ""
        if (!extraCost.isNullOrEmpty() && extraSymbol != null) {
            realExtraCost = (extraCost!!.toFloat() * (if (extraSymbol == 1) 1 else -1)).toString().zeroTrim()
        }

        return realExtraCost
    }

    var isEvaluation: Int = 0

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    /**
     * Tags are added in a fixed order. A guide-count tag appears only for more than one guide, and
     * groupNature 0 adds no tag, unlike type(), which shows "不限".
     */
    fun featureInfos(): List<String> {
        val infos = mutableListOf<String>()
        if (orderFood == 1) {
            infos.add("订餐")
        }
        if (isTelephone == 1) {
            infos.add("电话")
        }
        guideNum?.let {
            if (it > 1) {
                infos.add("${it}人")
            }
        }
        if (groupType().isNotEmpty()) {
            infos.add(groupType())
        }
        val groupNatureInfo = if (groupNature == 1) {
            "地陪"
        } else if (groupNature == 2) {
            "全陪"
        } else if (groupNature == 3) {
            "全兼地"
        } else {
            ""
        }

        if (groupNatureInfo.isNotEmpty()) {
            infos.add(groupNatureInfo)
        }
        return infos
    }

    /**
     * This is the featureInfos list without the phone and guide-count tags.
     */
    fun featureInfosInner(): List<String> {
        val infos = mutableListOf<String>()
        if (orderFood == 1) {
            infos.add("订餐")
        }
        if (groupType().isNotEmpty()) {
            infos.add(groupType())
        }
        val groupNatureInfo = if (groupNature == 1) {
            "地陪"
        } else if (groupNature == 2) {
            "全陪"
        } else if (groupNature == 3) {
            "全兼地"
        } else {
            ""
        }

        if (groupNatureInfo.isNotEmpty()) {
            infos.add(groupNatureInfo)
        }
        return infos
    }

    /**
     * This is the element type of chooseList and signUpList, and each element may carry a guide.
     */
    class ApplyInfo : BaseEntity() {
        var guideObj: GuideInfo? = null
    }
}
