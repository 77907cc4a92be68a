package com.android.travelorange.business.trip

import com.android.travelorange.api.resp.ScenicSpotInfo
import com.google.gson.reflect.TypeToken

/**
 * [List] 类型Token
 */
class AppendListTypeToken : TypeToken<List<ScenicSpotInfo>>()
