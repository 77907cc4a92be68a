/*
 * For logged-in users, opens the reply list screen for the tapped comment. The whole comment model
 * is passed serialized to JSON under the key commentsInfo.
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.TextView

import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.toJson

/**
 * 评论回复点击监听
 */
internal class CommentsReplyClickListener(
    private val view: TextView,
    private val holder: CommunityPostActivity.CommentsAdapter.ViewHolder
) : View.OnClickListener {

    override fun onClick(it: View) {
        if (isLogined(view)) {
            view.startActivity(CommunityReplyListActivity::class.java, mapOf(Pair("commentsInfo", toJson(view, holder.c))))
        }
    }
}
