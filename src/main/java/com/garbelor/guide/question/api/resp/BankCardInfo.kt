/*
 * Holds one bank card record with its owner details, and picks a card background and a bank logo
 * by searching bankName for fixed keywords. Each lookup checks its keywords in the order listed,
 * so the first match decides, and a null, empty or unmatched name falls back to the silver
 * background or the default logo. extraReal returns the bankInfo list from the data wrapper, so
 * one class serves as both list item and outer response.
 */
package com.garbelor.guide.question.api.resp

import android.text.TextUtils
import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiEntity

class BankCardInfo : ApiEntity() {
    // 银行卡所属行名称
    var bankName: String? = null
    // 银行卡归属地
    var region: String? = null
    // 银行卡类型
    var cardType: String? = null
    // 支行名称
    var subbranch: String? = null
    // 银行卡数量
    var num: Int? = null
    var isBinding: Int? = null
    var createTime: Long? = null
    var mobile: String? = null
    var id: Long = 0
    // 银行卡号
    var card_no: String = ""
    // 真实姓名
    var realName: String? = null
    // 用户类型
    var userType: Int? = null
    // 身份证号
    var idcard_number: String? = null
    // 用户ID
    var userId: Long? = null

    /**
     * 根据银行来处理背景资源
     */
    fun getBackgroundRes(): Int {
        // TextUtils.isEmpty is true for null as well as for an empty string, so the !! calls below
        // only run on a non-null name.
        return if (TextUtils.isEmpty(bankName)) {
            R.drawable.shape_my_bank_silver
        } else {
            // Blue keywords are checked before green and green before red, so a name that contains
            // both a blue and a red keyword gets the blue background.
            when {
                bankName!!.contains("浦发") -> R.drawable.shape_my_bank_blue
                bankName!!.contains("建设") -> R.drawable.shape_my_bank_blue

                bankName!!.contains("上海银行") -> R.drawable.shape_my_bank_green
                bankName!!.contains("民生") -> R.drawable.shape_my_bank_green
                bankName!!.contains("农业") -> R.drawable.shape_my_bank_green

                bankName!!.contains("工商") -> R.drawable.shape_my_bank_red
                bankName!!.contains("广发") -> R.drawable.shape_my_bank_red
                bankName!!.contains("中国银行") -> R.drawable.shape_my_bank_red
                bankName!!.contains("中信银行") -> R.drawable.shape_my_bank_red
                bankName!!.contains("招商") -> R.drawable.shape_my_bank_red

                else -> R.drawable.shape_my_bank_silver
            }
        }
    }

    fun getIconRes(): Int {
        return if (TextUtils.isEmpty(bankName)) {
            R.mipmap.my_bank_default
        } else {
            // Uses the same keywords as getBackgroundRes but in a different order, which only
            // changes the outcome for a name containing more than one keyword.
            when {
                bankName!!.contains("浦发") -> R.mipmap.my_bank_pufa
                bankName!!.contains("工商") -> R.mipmap.my_bank_gongshang
                bankName!!.contains("招商") -> R.mipmap.my_bank_zhaoshang
                bankName!!.contains("广发") -> R.mipmap.my_bank_guangfa
                bankName!!.contains("建设") -> R.mipmap.my_bank_jianshe
                bankName!!.contains("民生") -> R.mipmap.my_bank_minsheng
                bankName!!.contains("农业") -> R.mipmap.my_bank_nonye
                bankName!!.contains("上海银行") -> R.mipmap.my_bank_shanghaiyinhang
                bankName!!.contains("中国银行") -> R.mipmap.my_bank_zhongguoyinhang
                bankName!!.contains("中信银行") -> R.mipmap.my_bank_zhongxinyinhang
                else -> R.mipmap.my_bank_default
            }
        }
    }

    /**
     * Must be set before extraReal runs, otherwise reading it throws.
     */
    lateinit var data: Wrapper
    override fun extraReal(): Any = data.bankInfo

    class Wrapper : BaseEntity() {
        lateinit var bankInfo: List<BankCardInfo>
    }
}
