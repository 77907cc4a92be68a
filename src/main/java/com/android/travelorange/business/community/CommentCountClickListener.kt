/*
 * Opens CommunityReplyListActivity for the tapped comment, passing the holder's comment converted
 * to JSON under the key "commentsInfo".
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.TextView
import com.android.travelorange.startActivity
import com.android.travelorange.toJson

class CommentCountClickListener(private val view: TextView, private val holder: CommunityVideoActivity.CommentsAdapter.ViewHolder) : View.OnClickListener {

  override fun onClick(v: View) {
    view.startActivity(CommunityReplyListActivity::class.java, mapOf("commentsInfo" to view.toJson(holder.c)))
  }
}
