/*
 * Response holding city and sight lists. The parsed payload sits in data.citySightsList, which is
 * itself an instance of this class.
 */
package com.garbelor.guide.question.api.resp

import com.garbelor.guide.question.BaseEntity
import com.garbelor.guide.question.api.ApiEntity
import com.garbelor.guide.question.db.CityInfo

class CityAndScenicSpotInfo : ApiEntity() {
    lateinit var cityList: List<CityInfo>
    lateinit var sightsList: List<ScenicSpotInfo>

    /**
     * Throws if data or citySightsList was never assigned, since both are lateinit.
     */
    override fun extraReal(): Any = data.citySightsList

    lateinit var data: Wrapper

    class Wrapper : BaseEntity() {
        lateinit var citySightsList: CityAndScenicSpotInfo
    }
}
