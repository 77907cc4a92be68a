/*
 * Captures List<CarryNoticeUIEntity> at runtime so Gson can deserialize it.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

open class CarryNoticeUIListTypeToken : TypeToken<List<CarryNoticeUIEntity>>()
