/*
 * Handles a tap on a content item in the horizontal list according to its type. Type 1 switches
 * the video screen in place: it adds one view locally, makes the item the activity's contentInfo,
 * rebuilds the UI, requests the item's details and scrolls the list to it. Types 2 and 3 open the
 * text-image or VR web screen with the item as JSON, and any other type is ignored.
 */
package com.android.travelorange.business.community

import android.view.View
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson

class HorizontalNumClickListener(private val holder : CommunityVideoActivity.HorizontalNumAdapter.ViewHolder): HorizontalNumLayout.OnContentInfoClickListener {
    override fun onContentInfoClick(view: View, ci: ContentInfo, position: Int) {
        when( ci.type ) {
            1 -> {
                ci.seeNum += 1
                holder.adapter.activity.contentInfo = ci
                holder.adapter.activity.initUIByVideoContentInfo(false)
                holder.adapter.activity.requestQueryContentInfo(ci.id)
                holder.adapter.activity.cIdx = position
                holder.layNum.scrollToItem(holder.adapter.activity.cIdx)
            }
            2 -> {
                val map = mapOf("contentInfo" to toJson(ci))
                holder.adapter.activity.startActivity(CommunityTextImageActivity::class.java, map)
            }
            3 -> {
                val map = mapOf("contentInfo" to toJson(ci))
                holder.adapter.activity.startActivity(CommunityVRWebActivity::class.java, map)
            }
        }
    }
}
