/*
 * Handles a tap on a content item according to the item's type. Type 1 stays in the owning
 * activity: it requests that content and moves the horizontal number strip to the item. Types 2
 * and 3 open other screens.
 */
package com.android.travelorange.business.community

import android.view.View
import com.android.travelorange.startActivity
import com.android.travelorange.toJson

class ContentDetailClickListener(private val view: View, private val holder: CommunityVideoActivity.ContentDetailAdapter.ViewHolder) : View.OnClickListener {

  override fun onClick(v: View) {
    when (holder.ci.type) {
      1 -> {
        holder.adapter.activity.requestQueryContentInfo(holder.ci.id)
        // cIdx is set before the scroll call, which reads it; the scroll is skipped when
        // layHorizontalNum is null.
        holder.adapter.activity.cIdx = holder.pos
        holder.adapter.activity.horizontalNumAdapter.layHorizontalNum?.scrollToItem(holder.adapter.activity.cIdx)
      }
      // The item is passed as JSON under the contentInfo key, and any other type does nothing.
      2 -> view.startActivity(CommunityTextImageActivity::class.java, mapOf("contentInfo" to view.toJson(holder.ci)))
      3 -> view.startActivity(CommunityVRWebActivity::class.java, mapOf("contentInfo" to view.toJson(holder.ci)))
      else -> {
        // do nothing
      }
    }
  }
}
