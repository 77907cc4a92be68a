/*
 * Describes one phone area entry, and through data a list of them, which extraReal returns.
 * obtainBasicAll builds four fixed entries from code and name pairs, with s set to "#".
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class PhoneAreaInfo : ApiEntity() {
    /**
     * 区号
     */
    var c: String = ""

    /**
     * 国家或地区名称
     */
    var n: String = ""

    /**
     * 分组字母，"#" 为热门地区
     */
    var s: String? = null

    lateinit var data: List<PhoneAreaInfo>

    /**
     * Because data is lateinit, calling this before data is assigned throws.
     */
    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    companion object {
        fun obtainBasicAll(): List<PhoneAreaInfo> = listOf("86" to "中国", "852" to "中国香港", "853" to "中国澳门", "886" to "中国台湾")
                .map { PhoneAreaInfo().apply { c = it.first; n = it.second; s = "#" } }
    }
}
