package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

/**
 * 结束地点
 */
open class EndLocationListTypeToken : TypeToken<List<DestinationEntity>>()
