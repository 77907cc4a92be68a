/*
 * Gives Gson the full generic type of a CarryNoticeUIEntity list.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class CarryNoticeUiListToken:TypeToken<List<CarryNoticeUIEntity>>() {
}
