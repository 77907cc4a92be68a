/*
 * Holds the profile fields parsed from the userinfo reply.
 */
package com.android.travelorange.utils

class WXUserInfo {
    lateinit var openid: String
    var nickname: String = ""
    var city: String? = null
    var language: String? = null
}
