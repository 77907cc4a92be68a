/*
 * Toggles praise on the video content shown in CommunityVideoActivity when its header button is
 * tapped. contentInfo.isPraise picks the branch: praised content is sent to praiseContent with 2,
 * unpraised content with 1. Local state changes only in onSuccess, so a failed request leaves the
 * flag, the icon and the count as they were.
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
import com.garbelor.guide.question.R

class ViewHolderClickListener2(private val holder: CommunityVideoActivity.ContentHeaderAdapter.ViewHolder, private val itemView: View) : View.OnClickListener {

  override fun onClick(v: View) {
    if (holder.adapter.activity.contentInfo.isPraise) {
      //已点赞
      holder.requester().praiseContent(holder.adapter.activity.contentInfo.id, 2)
          .requestSchedulers()
          .attach(itemView)
          .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            // Clears the flag, shows the normal icon and lowers the count, so 12 becomes 11.
            // vPraiseCount is nullable: when it is null the view updates are skipped, but the
            // model still changes.
            override fun onSuccess(o: EmptyEntity) {
              holder.adapter.activity.contentInfo.isPraise = false
              val d = this.compatGetDrawable(R.mipmap.community_praise_normal)
              holder.adapter.vPraiseCount?.setCompoundDrawables(d, null, null, null)
              // 更新点赞数
              holder.adapter.activity.contentInfo.praiseNum--
              holder.adapter.vPraiseCount?.text = "${holder.adapter.activity.contentInfo.praiseNum}"
            }
          }.ui(ReqUi().sneaker(holder.adapter.activity, "正在取消点赞", "已取消")))
    } else {
      //未点赞
      holder.requester().praiseContent(holder.adapter.activity.contentInfo.id, 1)
          .requestSchedulers()
          .attach(itemView)
          .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            // Mirrors the branch above: sets the flag, shows the pressed icon and raises the
            // count, so 11 becomes 12.
            override fun onSuccess(o: EmptyEntity) {
              holder.adapter.activity.contentInfo.isPraise = true
              val d = this.compatGetDrawable(R.mipmap.community_praise_pressed)
              holder.adapter.vPraiseCount?.setCompoundDrawables(d, null, null, null)
              // 更新点赞数
              holder.adapter.activity.contentInfo.praiseNum++
              holder.adapter.vPraiseCount?.text = "${holder.adapter.activity.contentInfo.praiseNum}"
            }
          }.ui(ReqUi().sneaker(holder.adapter.activity, "正在点赞", "已点赞")))
    }
  }
}
