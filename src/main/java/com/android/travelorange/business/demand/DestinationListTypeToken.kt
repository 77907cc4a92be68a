/*
 * Gson type token for a list of DestinationEntity.
 */
package com.android.travelorange.business.demand

import com.android.travelorange.business.group.DestinationEntity
import com.google.gson.reflect.TypeToken

class DestinationListTypeToken : TypeToken<List<DestinationEntity>>()
