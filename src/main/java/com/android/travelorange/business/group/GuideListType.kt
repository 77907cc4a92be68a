/*
 * Holds the generic type List of GuideEntity so that Gson can parse JSON arrays into it.
 */
package com.android.travelorange.business.group

import com.google.gson.reflect.TypeToken

class GuideListType : TypeToken<List<GuideEntity>>() {}
