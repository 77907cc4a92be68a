/*
 * Holds an OAuth token reply, or its errcode and errmsg.
 */
package com.android.travelorange.utils

class WXOAuth2Resp {
    var access_token: String? = null
    var errcode: Int? = null
    var errmsg: String? = null
    lateinit var openid: String
}
