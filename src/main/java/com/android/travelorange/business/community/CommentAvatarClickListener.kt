/*
 * Opens the guide profile of a comment's author when the avatar is tapped. Nothing happens unless
 * the user is logged in, the comment has a user object and that user's type is USER_TYPE_GUIDE. An
 * author whose isDishonesty equals 1 gets a dialog instead of the profile.
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.ImageView
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.view.AlertDialog

class CommentAvatarClickListener(private val view: ImageView, private val holder: CommunityVideoActivity.CommentsAdapter.ViewHolder) : View.OnClickListener {

  override fun onClick(v: View) {
    if (!view.isLogined()) {
      //未登陆
      return
    }
    holder.c.userObj ?: return

    if (GuideInfo.USER_TYPE_GUIDE != holder.c.userObj!!.userType) {
      //不是导游
      return
    }
    if (holder.c.userObj!!.isDishonesty != null && 1 == holder.c.userObj!!.isDishonesty) {
      AlertDialog.Builder(view.context)
          .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
          .setPositiveButton("好的", CommentsAlertDismissListener)
          .create().show()

    } else {
      // The author's userId is passed as guideId.
      view.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to holder.c.userObj!!.userId))
    }
  }
}
