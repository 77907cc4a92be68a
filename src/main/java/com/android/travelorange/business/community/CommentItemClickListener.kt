/*
 * When a logged-in user taps a comment, opens a CommentsInputDialog aimed at that comment's id and
 * its author's display name, or at null when there is no author object. On submit the dialog
 * closes, and the content, image and target id go to the activity's requestCreateComments.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View
import com.android.travelorange.isLogined

class CommentItemClickListener(private val view: View, private val holder: CommunityVideoActivity.CommentsAdapter.ViewHolder) : View.OnClickListener {

  override fun onClick(v: View) {
    if (!view.isLogined()) {
      //未登陆
      return
    }

    CommentsInputDialog.Builder(holder.adapter.activity)
        .setTargetId(holder.c.id, if ( holder.c.userObj != null ) holder.c.userObj!!.displayName() else null)
        .setListener(object : OnInputSubmitClickListener {

          override fun onInputSubmitClick(dialog: Dialog, content: String?, image: String?, targetId: Long?, displayName: String?) {
            dialog.dismiss()
            holder.adapter.activity.requestCreateComments(content, image, targetId)
          }
        }).create().show()
  }
}
