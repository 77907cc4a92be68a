/*
 * Carries only an optional city name and extends BaseEntity directly, without extraReal.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.BaseEntity

class LocationInfo : BaseEntity() {
    var cityName: String? = null
}
