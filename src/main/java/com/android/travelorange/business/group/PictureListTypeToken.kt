/*
 * Gson type token that keeps List<String> as the element type when parsing JSON.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class PictureListTypeToken : TypeToken<List<String>>()
