/*
 * Position-reporting settings: `extraReal` returns `data.positions`. Each entry's intervals and
 * distance default to 20 s, 20 s and 10 m unless set.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

/**
 * 位置上报相关常量
 */
class PositionConstInfo : ApiEntity() {
    lateinit var positions: List<PositionConstInfo>
    //上报间隔时间 (秒)
    var reportIntervalTime = 20
    //拉取间隔时间 (秒)
    var pullIntervalTime = 20
    //上报导游坐标最小距离 (米)
    var minReportDistance = 10

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.positions
    }

    lateinit var data: PositionConstInfo
}
