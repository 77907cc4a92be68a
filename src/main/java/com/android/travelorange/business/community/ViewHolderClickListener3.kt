/*
 * Opens a share dialog for the current video content and sends the share for the chosen platform
 * through ShareHelper. A missing title or description falls back to a fixed one-character text,
 * and a missing image falls back to Linker.shareAppLogo. The description passes through
 * Candy.simpleText with a limit of 50. Only "wechat", "wechat_circle" and "qq" are handled, and QQ
 * results go to the activity's qqShareListener.
 */
package com.android.travelorange.business.community

import android.app.Dialog
import android.view.View
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.utils.ShareHelper
import com.android.travelorange.view.ShareDialog

class ViewHolderClickListener3(private val holder: CommunityVideoActivity.ContentHeaderAdapter.ViewHolder) : View.OnClickListener {

  companion object {
    /**
     * Limit given to Candy.simpleText for the shared description.
     */
    private val SHARE_CONTENT_TEXT_LIMIT = 50
  }

  override fun onClick(v: View) {
    ShareDialog.Builder(holder.adapter.activity)
        .setCallback(object : ShareDialog.Callback {

          override fun onClick(dialog: Dialog, platform: String?) {
            dialog.dismiss()

            val url = Linker.communityVideo(holder.adapter.activity.contentInfo.id)
            val title = holder.adapter.activity.contentInfo.title ?: "\u3000"
            val content = Candy.simpleText(holder.adapter.activity.contentInfo.desc, SHARE_CONTENT_TEXT_LIMIT) ?: "\u3000"
            val image = holder.adapter.activity.contentInfo.image ?: Linker.shareAppLogo

            when (platform) {
              "wechat" -> ShareHelper.wechat(holder.adapter.activity, url, title, content, image)
              "wechat_circle" -> ShareHelper.wechatCircle(holder.adapter.activity, url, title, content, image)
              "qq" -> ShareHelper.qq(holder.adapter.activity, url, title, content, image, holder.adapter.activity.qqShareListener)
            }
          }
        }).create().show()
  }
}
