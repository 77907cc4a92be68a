/*
 * Gson type token capturing List<String> for picture string arrays.
 */
package com.android.travelorange.business.trip

import com.google.gson.reflect.TypeToken

class PictureListTypeToken : TypeToken<List<String>>()
