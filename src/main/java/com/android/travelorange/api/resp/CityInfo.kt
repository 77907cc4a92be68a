/*
 * Describes a city, with its names, province, country and sight count, and doubles as a response
 * wrapper whose extraReal returns the nested data object; two instances count as equal on id and
 * name alone.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class CityInfo : ApiEntity() {

    var id: Long = 0

    /**
     * 城市名称
     */
    var cityName: String? = null

    /**
     * 城市拼音全拼
     */
    var namePinyin: String? = null

    /**
     * 城市拼音简写
     */
    var namePy: String? = null

    /**
     * 所属省份
     */
    var provinceName: String? = null

    /**
     * 所属国家
     */
    var countryName: String? = null

    /**
     * 是否是热门城市
     */
    var isHot: Int? = null

    /**
     * 城市类型
     */
    var type: Int? = null

    var cityNum: Int? = null


    /**
     *  名称
     */
    var name: String? = null

    /**
     * 景点数量
     */
    var sightsNum: Int? = null

    lateinit var data: CityInfo

    lateinit var cityList: List<CityInfo>
    lateinit var provinceList: List<CityInfo>

    lateinit var cityInfo: CityInfo

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data
    }

    override fun equals(other: Any?): Boolean {
        if (other == null || other !is CityInfo) {
            return false
        }
        // Matches when ids are equal and names are equal, including both being null.
        return id == other.id && name == other.name
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal cities hash alike; for id 5 and a null name
        // the result is 31 * 5 + 0 = 155.
        return 31 * id.hashCode() + (name?.hashCode() ?: 0)
    }
}
