/*
 * For logged-in users, opens the comment input dialog aimed at the tapped comment. On submit, the
 * dialog closes and the text, image and target id go to the activity's requestCreateComments.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View

import com.android.travelorange.isLogined

/**
 * 评论档主回复点击监听
 *
 */
internal class CommentsInputClickListener(
    private val view: View,
    private val holder: CommunityPostActivity.CommentsAdapter.ViewHolder
) : View.OnClickListener {

    override fun onClick(it: View) {
        if (isLogined(view)) {
            // The comment id is always passed as the target, but the display name is null when the
            // comment has no userObj.
            CommentsInputDialog.Builder(holder.adapter.activity)
                .setTargetId(holder.c.id, holder.c.userObj?.displayName())
                .setListener(object : OnInputSubmitClickListener {
                    override fun onInputSubmitClick(
                        dialog: Dialog,
                        content: String?, image: String?, targetId: Long?,
                        displayName: String?
                    ) {
                        dialog.dismiss()

                        // 请求创建评论
                        holder.adapter.activity.requestCreateComments(content, image, targetId)
                    }
                }).create().show()
        }
    }
}
