/*
 * Gson type token capturing List<String> for parsing a sight's image JSON.
 */
package com.android.travelorange.business.trip

import com.google.gson.reflect.TypeToken

class ScenicSpotPictureListTypeToken : TypeToken<List<String>>()
