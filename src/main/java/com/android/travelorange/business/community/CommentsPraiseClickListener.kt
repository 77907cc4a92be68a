/*
 * Toggles a logged-in user's like on a single comment. The comment's isPraise flag picks the
 * request: praiseComments is sent with 2 to remove a like and 1 to add one. The request is bound
 * to the item view through attach, and a sneaker message shows while it runs. The flag, count and
 * icon change only in onSuccess, so a failed request leaves the row as it was.
 */
package com.android.travelorange.business.community

import android.view.View

import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.attach
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.isLogined
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.garbelor.guide.question.R

/**
 * 评论点赞点击监听
 *
 */
internal class CommentsPraiseClickListener(
    private val holder: CommunityPostActivity.CommentsAdapter.ViewHolder,
    private val itemView: View
) : View.OnClickListener {

    override fun onClick(it: View) {
        if (isLogined(holder.adapter.activity)) {
            // Example: isPraise true with praiseNum 5 sends action 2, and on success the row shows
            // 4 with the normal icon.
            if (holder.c.isPraise) {
                attach(
                    requester(holder).praiseComments(holder.c.id, 2).requestSchedulers(),
                    itemView
                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                    override fun onSuccess(o: EmptyEntity) {
                        holder.c.isPraise = false

                        // 更新文本
                        val d = this.compatGetDrawable(R.mipmap.community_praise_normal)
                        // The icon is set as the left drawable of the count text.
                        holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
                        holder.c.praiseNum--
                        holder.vPraiseCount.text = holder.c.praiseNum.toString()
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在取消点赞", "已取消")))

            } else {
                // When not yet liked, action 1 is sent and the pressed icon is shown on success.
                attach(
                    requester(holder).praiseComments(holder.c.id, 1).requestSchedulers(),
                    itemView
                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                    override fun onSuccess(o: EmptyEntity) {
                        holder.c.isPraise = true

                        // 更新文本
                        val d = this.compatGetDrawable(R.mipmap.community_praise_pressed)
                        holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
                        // The count is adjusted locally rather than reloaded from the server, so 5
                        // becomes 6.
                        holder.c.praiseNum++
                        holder.vPraiseCount.text = holder.c.praiseNum.toString()
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在点赞", "已点赞")))
            }
        }
    }
}
