/*
 * Opens the guide profile of a post's author when the article preview title is tapped. The content
 * info comes from the activity that owns the holder's adapter, and the listener acts only when the
 * author is a guide. A guide whose isDishonesty value is 1 gets a notice dialog instead of the
 * profile.
 */
package com.android.travelorange.business.community

import android.view.View

import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.startActivity
import com.android.travelorange.view.AlertDialog

/**
 * 文章预览标题点击监听
 *
 */
internal class ArticlePreviewTitleClickListener(private val holder: CommunityPostActivity.ArticlePreviewTitleAdapter.ViewHolder) : View.OnClickListener {

    override fun onClick(it: View) {
        // Until the activity has loaded its content info, a tap does nothing.
        val info = holder.adapter.activity.contentInfo ?: return

        info.userObj?.let {
            if (GuideInfo.USER_TYPE_GUIDE == it.userType) {
                if (it.isDishonesty != 1) {
                    holder.adapter.activity.startActivity(GuideInfoActivity::class.java, mapOf(Pair("guideId", it.userId)))
                } else {
                    AlertDialog.Builder(holder.adapter.activity).setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！").setPositiveButton("好的") { dialog, _ ->
                        dialog.dismiss()
                    }.create().show()
                }
            }
        }
    }
}
