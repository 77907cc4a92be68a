/*
 * Opens the comment input dialog from the post screen for logged-in users, without calling
 * setTargetId. On submit, the dialog is closed first, then the text, image and whatever targetId
 * the dialog reports go to requestCreateComments.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View

import com.android.travelorange.isLogined

internal class CreateCommentClickListener(private val activity: CommunityPostActivity): View.OnClickListener {

    override fun onClick(it: View) {
        if (isLogined(activity)) {
            CommentsInputDialog.Builder(activity).setListener(object : OnInputSubmitClickListener {
                override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, displayName: String?) {
                    dialog.dismiss()

                    // 请求创建评论
                    activity.requestCreateComments(content, image, targetId)
                }
            }).create().show()
        }
    }
}
