/*
 * Response model for system notifications. The outer object holds `data`, and `extraReal` returns
 * `data.messageList`. Each list entry builds its own display text from `type`, the guide, the
 * triggering agency and `createTime`.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity
import com.android.travelorange.secondsDayTimeInfo

/**
 * 系统通知
 */
class MsgTipDemandInfo: ApiEntity() {

  lateinit var data: MsgTipDemandInfo

  lateinit var messageList: List<MsgTipDemandInfo>

  //通知类型：1:空闲时间成功（发给旅行社）2:成功发布空闲时间 3:推荐导游（发给旅行社）
  var type: Int = 0
  var userObj: GuideInfo? = null
  //触发通知的旅行社
  var relateUserObj: TaInfo? = null
  //空闲时间
  var demandObj: DemandInfo? = null

  var createTime: Long = 0

  override fun extraReal(): Any {
    return  data.messageList
  }

  fun tipArrangeContent():String{
     val displayName = userObj?.displayName()
     // 导游名字只露出第一个字
     val contentN = when(displayName?.length) {
       // Keeps the first character and masks the rest with stars: a two-character name becomes its
       // first character plus `*`. Names of any other length, or a null name, become `****`.
       2 ->displayName!!.substring(0,1)+"*"
       3 ->displayName!!.substring(0,1)+"**"
       4 ->displayName!!.substring(0,1)+"***"
      else -> "****"
      }
  //1:空闲时间成功 2:发布空闲时间 3:推荐导游
    val contentP = when (this.type) {
      1 -> "${this.relateUserObj?.nickName}于${secondsDayTimeInfo(createTime,"comments")}查看了导游${contentN}发布的空闲的时间"
      2 -> "导游"+contentN+"于"+ secondsDayTimeInfo(createTime,"comments")+"发布了空闲的时间"
      3 -> "系统推荐了导游${contentN}的空闲时间给旅行社${this.relateUserObj?.nickName}"
      else ->{""}
    }
    return contentP
  }


}
