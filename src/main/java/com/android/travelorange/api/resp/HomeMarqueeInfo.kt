/*
 * Models the home marquee response: the outer object's data holds another HomeMarqueeInfo whose
 * messageList extraReal returns. Each list item builds its display text in content() from its
 * user's name and its content.
 */
package com.android.travelorange.api.resp

import com.android.travelorange.api.ApiEntity

class HomeMarqueeInfo : ApiEntity() {
    lateinit var data: HomeMarqueeInfo
    lateinit var messageList: List<HomeMarqueeInfo>
    var id = 0L
    var demandId: Long? = null
    var type = 0
    var createTime: Long? = null
    var content: String? = null
    var userObj: GuideInfo? = null

    @Throws(Exception::class)
    override fun extraReal(): Any {
        return data.messageList
    }

    fun content() : String {
        val displayName = userObj?.displayName()
        // Mask the author's name, keeping only its first character
        val authorName = when (displayName?.length) {
            // Only names of length two to four keep a letter. A missing user, a missing name or
            // any other length falls to the else branch, so a five-character name becomes ****.
            2 -> displayName.substring(0, 1) + "*"
            3 -> displayName.substring(0, 1) + "**"
            4 -> displayName.substring(0, 1) + "***"
            else -> "****"
        }

        // Types 1 and 2 produce the same masked name followed by content, and every other type
        // yields an empty string.
        return if (type == 1) {
            "$authorName$content"
        } else if (type == 2) {
            "$authorName$content"
        } else {
            ""
        }
    }
}
