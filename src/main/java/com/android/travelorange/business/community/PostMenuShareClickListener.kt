/*
 * Shows the share dialog for the current post with the QQ entry disabled. When a platform is
 * picked, it builds the link, title, description and image from the activity's data and hands them
 * to ShareHelper. These values are read at pick time, not when the dialog opens.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View

import com.android.travelorange.Linker
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.ShareDialog

/**
 * 菜单分享点击监听
 *
 */
internal class PostMenuShareClickListener(
    private val holder: CommunityPostActivity.PostMenuAdapter.ViewHolder
) :
    View.OnClickListener {

    override fun onClick(it: View) {
        ShareDialog.Builder(holder.adapter.activity).disableQQ().setCallback(object : ShareDialog.Callback {
            override fun onClick(dialog: Dialog, platform: String?) {
                dialog.dismiss()
                val url = Linker.communityPost(holder.adapter.activity.contentInfo?.id)
                // A missing title falls back to a single full-width space rather than an empty
                // string.
                val title = holder.adapter.activity.contentInfo?.title ?: "　"
                val desc = holder.adapter.activity.shareDesc ?: ""
                // The author's icon is used as the share image, with Linker's app logo as the
                // fallback.
                val userImage = holder.adapter.activity.contentInfo?.userObj?.icon ?: Linker.shareAppLogo
                // Platform strings other than these three are ignored, and the QQ branch also
                // passes the activity's qqShareListener.
                when (platform) {
                    "wechat" -> ShareHelper.wechat(
                        holder.adapter.activity,
                        url,
                        title,
                        desc,
                        userImage
                    )
                    "qq" -> ShareHelper.qq(
                        holder.adapter.activity,
                        url,
                        title,
                        desc,
                        userImage,
                        holder.adapter.activity.qqShareListener
                    )
                    "wechat_circle" -> ShareHelper.wechatCircle(
                        holder.adapter.activity,
                        url,
                        title,
                        desc,
                        userImage
                    )
                }
            }
        }).create().show()
    }
}
