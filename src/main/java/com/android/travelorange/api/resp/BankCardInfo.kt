/*
 * Describes a bank card returned by the API and, through the nested data object, a list of such
 * cards. extraReal hands back that list, while iconRes and backgroundRes work out display
 * resources from bankName each time they are read.
 */
package com.android.travelorange.api.resp

import android.text.TextUtils
import com.android.travelorange.api.ApiEntity
import com.garbelor.guide.question.R

/**
 * 描述：银行卡信息
 */
class BankCardInfo : ApiEntity() {

    var bankName: String? = null

    var cardType: String? = null

    var id: Long = 0

    var userType: Int? = null

    var userId: Long? = null

    var realName: String? = null

    var card_no: String = ""

    var isBinding: Int? = null

    var createTime: Long? = null

    var num: Int? = null

    /**
     * Only filled on the nested data object; reading it where parsing never set it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bankInfo: List<BankCardInfo>

    /**
     * 用于解析列表
     *
     */
    lateinit var data: BankCardInfo

    /**
     * Returns the list held inside data rather than this object, so parsing must have set both
     * data and its bankInfo, or the lateinit access throws.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.bankInfo
    }

    /**
     * Tests bankName against bank-name substrings in a fixed order and returns the first match's
     * icon, so a name holding two keys gets the earlier one. A null, empty or unmatched name gives
     * my_bank_default; for example, 中国建设银行 yields my_bank_jianshe.
     */
    val iconRes: Int get() {
        if (!TextUtils.isEmpty(bankName)) {
            if (bankName!!.contains("浦发")) {
                return R.mipmap.my_bank_pufa
            }
            if (bankName!!.contains("工商")) {
                return R.mipmap.my_bank_gongshang
            }
            if (bankName!!.contains("招商")) {
                return R.mipmap.my_bank_zhaoshang
            }
            if (bankName!!.contains("广发")) {
                return R.mipmap.my_bank_guangfa
            }
            if (bankName!!.contains("建设")) {
                return R.mipmap.my_bank_jianshe
            }
            if (bankName!!.contains("民生")) {
                return R.mipmap.my_bank_minsheng
            }
            if (bankName!!.contains("农业")) {
                return R.mipmap.my_bank_nonye
            }
            if (bankName!!.contains("上海银行")) {
                return R.mipmap.my_bank_shanghaiyinhang
            }
            if (bankName!!.contains("中国银行")) {
                return R.mipmap.my_bank_zhongguoyinhang
            }
            if (bankName!!.contains("中信银行")) {
                return R.mipmap.my_bank_zhongxinyinhang
            }
        }
        return R.mipmap.my_bank_default
    }

    /**
     * Groups banks by colour: blue for 浦发, 建设 and 上海银行, green for 民生 and 农业, and red for the other
     * listed banks. An unlisted name such as 交通银行, or a null or empty one, falls through to
     * silver.
     */
    val backgroundRes: Int get() {
        if (!TextUtils.isEmpty(bankName)) {
            if (bankName!!.contains("浦发")) {
                return R.drawable.shape_my_bank_blue
            }
            if (bankName!!.contains("建设")) {
                return R.drawable.shape_my_bank_blue
            }
            if (bankName!!.contains("上海银行")) {
                return R.drawable.shape_my_bank_blue
            }
            if (bankName!!.contains("民生")) {
                return R.drawable.shape_my_bank_green
            }
            if (bankName!!.contains("农业")) {
                return R.drawable.shape_my_bank_green
            }
            if (bankName!!.contains("工商")) {
                return R.drawable.shape_my_bank_red
            }
            if (bankName!!.contains("广发")) {
                return R.drawable.shape_my_bank_red
            }
            if (bankName!!.contains("中国银行")) {
                return R.drawable.shape_my_bank_red
            }
            if (bankName!!.contains("中信银行")) {
                return R.drawable.shape_my_bank_red
            }
            return if (bankName!!.contains("招商")) R.drawable.shape_my_bank_red else R.drawable.shape_my_bank_silver
        }
        return R.drawable.shape_my_bank_silver
    }
}
