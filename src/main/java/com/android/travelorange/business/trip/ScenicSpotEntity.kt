/*
 * Holds one sightseeing block of a trip day: a start time, a list of sights, a description, and
 * optional sort and city. It plugs into the VehiclesOrScenicSpots contract through integrity
 * checking, sort, clear and isEmpty. Sight entries compare and hash by sightsId alone.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.BaseEntity
import com.android.travelorange.Candy
import com.android.travelorange.utils.ActivityCollector
import com.android.travelorange.utils.gson.Ignore
import com.android.travelorange.view.PictureEntity

class ScenicSpotEntity : TripDailyEntity.VehiclesOrScenicSpots() {
    /** 游览开始时间 */
    var startTime: Long = 0
    /** 景点 */
    val sights = mutableListOf<Data>()
    /** 活动说明 */
    var desc: String = ""
    var sort: Int? = null
    var city: String? = null
    class Data : BaseEntity() {
        /** 景点id */
        var sightsId: Long? = null
        /** 景点名称 */
        var sightsName: String = ""
        /** 景点图片 */
        var sightsImage: String? = null
        /** 景点介绍 */
        var desc: String? = null
        /** 景点图片uri */
        @Ignore
        var pictureUriList: MutableList<PictureEntity>? = null

        /**
         * Only sightsId counts, so entries with different names or images but the same id are
         * equal, and two entries with null ids are equal too.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Data) {
                return false
            }
            return this.sightsId == other.sightsId
        }

        override fun toString(): String {
            return this.sightsName
        }

        override fun hashCode(): Int {
            return sightsId?.hashCode() ?: 0
        }

    }

    override fun assertDataIntegrity(): Boolean {
        // Throws if no activity is on top. With no sights, the error is shown in that activity and
        // validation fails.
        val activity = ActivityCollector.obtainTop()!!
        if (sights.isEmpty()) {
            Candy.sneakerError(activity, "请先设置当前模块的景点及活动信息")
            return false
        }
        return true
    }

    override fun sort(): Int {
        // A null sort orders as 0.
        return sort?: 0
    }

    /**
     * city is left unchanged.
     */
    override fun clear() {
        startTime = 0
        sort = null
        desc = ""
        sights.clear()
    }

    override fun isEmpty(): Boolean {
        // sort and city are not considered.
        return startTime == 0L && sights.size < 1 && desc.isEmpty()
    }
}
