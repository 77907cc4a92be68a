/*
 * Holds a hotel name, an image id string, a description and a picture list marked @Ignore. clear
 * blanks all four, but isEmpty checks only the three strings.
 */
package com.android.travelorange.business.trip

import com.android.travelorange.BaseEntity
import com.android.travelorange.utils.gson.Ignore
import com.android.travelorange.view.PictureEntity

/** 住宿 */
class StayEntity: BaseEntity() {
    /** 酒店名称 */
    var hotelName: String = ""
    /** 酒店图片id列表 */
    var hotelImage: String = ""
    /** 酒店描述 */
    var desc: String = ""
    /** 酒店图片uri列表 */
    @Ignore
    var pictureUriList: MutableList<PictureEntity>? = null

    fun clear() {
        hotelName = ""
        hotelImage = ""
        desc = ""
        pictureUriList = null
    }

    fun isEmpty(): Boolean {
        return this.hotelName.isEmpty()
                && (this.hotelImage.isEmpty() || "[]" == this.hotelImage)
                && desc.isEmpty()
    }

}
