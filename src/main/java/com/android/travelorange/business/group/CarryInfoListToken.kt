/*
 * Gives Gson the full generic type of a CarryNoticeEntity list.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class CarryInfoListToken :TypeToken<List<CarryNoticeEntity>>() {
}
