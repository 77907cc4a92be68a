/*
 * Handles taps on a comment author's avatar, but only for logged-in users. A guide's avatar opens
 * that guide's profile, while a guide flagged as dishonest brings up a notice dialog instead. Taps
 * on authors who are not guides, or on comments without a userObj, get no reaction.
 */
package com.android.travelorange.business.community

import android.view.View
import android.widget.ImageView

import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.view.AlertDialog

/**
 * 评论头像点击监听
 *
 */
internal class CommentsAvatarClickListener(
    private val view: ImageView,
    private val holder: CommunityPostActivity.CommentsAdapter.ViewHolder
) : View.OnClickListener {

    override fun onClick(it: View) {
        if (isLogined(view)) {
            holder.c.userObj?.let {
                if (GuideInfo.USER_TYPE_GUIDE == it.userType) {
                    // Only the value 1 counts as dishonest, so any other value lets the profile
                    // open.
                    if (it.isDishonesty != 1) {
                        view.startActivity(GuideInfoActivity::class.java, mapOf(Pair("guideId", it.userId)))
                    } else {
                        AlertDialog.Builder(view.context).setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！").setPositiveButton("好的") { dialog, _ ->
                            dialog.dismiss()
                        }.create().show()
                    }
                }
            }
        }
    }
}
