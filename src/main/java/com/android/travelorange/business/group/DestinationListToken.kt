package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

/**
 * Gson reads the element type from this subclass, since erasure drops it.
 */
class DestinationListToken :TypeToken<List<DestinationEntity>>() {
}
