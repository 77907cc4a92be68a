/*
 * Gson type token for a List of String, needed because generic types are erased at runtime.
 */
package com.android.travelorange.business.home

import com.google.gson.reflect.TypeToken

class MessageListType : TypeToken<List<String>>()
