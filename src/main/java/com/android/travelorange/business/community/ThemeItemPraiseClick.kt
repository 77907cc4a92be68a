/*
 * Toggles praise on a post-list row: it sends praiseContent with 2 when the post is already
 * praised and 1 otherwise. A row whose content is null ignores the click.
 */
package com.android.travelorange.business.community

import android.view.View
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester

/**
 * 帖子列表点赞点击
 */
class ThemeItemPraiseClick(val holder: CommunityPostListActivity.PostListAdapter.ViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val info = holder.ti.content ?: return
        if (info.isPraise) {
            holder.requester().praiseContent(info.id, 2).requestSchedulers().attach(v).subscribe(UnPraiseObserver(info, this))
        } else {
            holder.requester().praiseContent(info.id, 1).requestSchedulers().attach(v).subscribe(PraiseObserver(info, this))
        }
    }
}
