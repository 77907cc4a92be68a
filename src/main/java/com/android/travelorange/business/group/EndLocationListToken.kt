package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

/**
 * Same element type as DestinationListToken, kept as a separate class for end locations.
 */
class EndLocationListToken :TypeToken<List<DestinationEntity>>() {
}
