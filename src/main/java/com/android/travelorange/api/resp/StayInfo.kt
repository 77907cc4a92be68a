/*
 * Parses a hotel-list response; extraReal returns data.hotelList, so lateinit data must be set
 * first.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class StayInfo : ApiEntity() {

  @Throws(Exception::class)
  override fun extraReal(): Any = data.hotelList

  lateinit var data: StayInfo
  lateinit var hotelList: List<StayInfo>

  var id:Long=0
  var hotelName:String?=null
  var hotelImages:String?=null
  var desc:String?=null

}
