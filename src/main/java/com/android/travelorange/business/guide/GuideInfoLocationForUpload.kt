/*
 * Mutable entity holding familiarType, which starts at 1, and a list of city names that starts
 * empty.
 */
package com.android.travelorange.business.guide

import com.android.travelorange.BaseEntity

class GuideInfoLocationForUpload : BaseEntity() {
  var familiarType = 1
  var cityName: MutableList<String> = arrayListOf()
}
