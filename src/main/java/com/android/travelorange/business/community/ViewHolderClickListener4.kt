/*
 * Toggles praise on a single comment; a user who is not logged in gets no request.
 * holder.c.isPraise picks the branch: a praised comment is sent to praiseComments with 2,
 * otherwise with 1. The comment model and the row's vPraiseCount change only in onSuccess, so a
 * failed request leaves them as they were.
 */
package com.android.travelorange.business.community

import android.view.View
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.isLogined
import com.garbelor.guide.question.R

class ViewHolderClickListener4(private val holder: CommunityVideoActivity.CommentsAdapter.ViewHolder, private val itemView: View) : View.OnClickListener {
  override fun onClick(v: View) {
    if (!holder.adapter.activity.isLogined()) {
      //未登陆
      return
    }

    if (holder.c.isPraise) {
      //已点赞
      holder.requester().praiseComments(holder.c.id, 2)
          .requestSchedulers()
          .attach(itemView)
          .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            // Clears the flag, shows the normal icon and lowers the count, so 5 becomes 4 and the
            // next tap takes the other branch.
            override fun onSuccess(o: EmptyEntity) {
              holder.c.isPraise = false
              val d = this.compatGetDrawable(R.mipmap.community_praise_normal)
              holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
              // 更新点赞数
              holder.c.praiseNum--
              holder.vPraiseCount.text = "${holder.c.praiseNum}"
            }
          }.ui(ReqUi().sneaker(holder.adapter.activity, "正在取消点赞", "已取消")))
    } else {
      //未点赞
      holder.requester().praiseComments(holder.c.id, 1)
          .requestSchedulers()
          .attach(itemView)
          .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            // Sets the flag, shows the pressed icon and raises the count, so 4 becomes 5.
            override fun onSuccess(o: EmptyEntity) {
              holder.c.isPraise = true
              val d = this.compatGetDrawable(R.mipmap.community_praise_pressed)
              holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
              // 更新点赞数
              holder.c.praiseNum++
              holder.vPraiseCount.text = "${holder.c.praiseNum}"
            }
          }.ui(ReqUi().sneaker(holder.adapter.activity, "正在点赞", "已点赞")))
    }
  }
}
