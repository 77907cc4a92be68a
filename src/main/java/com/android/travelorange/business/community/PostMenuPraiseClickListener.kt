/*
 * Toggles the like on the post itself from the post menu. The activity's contentInfo supplies the
 * id and the current isPraise state, and praiseContent is called with 2 to unlike and 1 to like.
 * The request is tied to the activity through attach. On success, that same contentInfo object is
 * changed in place, the menu icon and count are refreshed, and Bus.POST_INFO_CHANGED is posted
 * with the object so other listeners can resync.
 */
package com.android.travelorange.business.community

import android.view.View

import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.attach
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.postEvent
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.garbelor.guide.question.R

/**
 * 菜单点赞点击监听
 *
 */
internal class PostMenuPraiseClickListener(
    private val holder: CommunityPostActivity.PostMenuAdapter.ViewHolder
) :
    View.OnClickListener {

    override fun onClick(it: View) {
        // A null contentInfo, meaning the post has not loaded, turns the tap into a no-op.
        holder.adapter.activity.contentInfo?.also {
            if (it.isPraise) {
                attach(
                    requester(it).praiseContent(it.id, 2)
                        .requestSchedulers(),
                    holder.adapter.activity
                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                    override fun onSuccess(o: EmptyEntity) {
                        // Here, it is the contentInfo captured at tap time, so the flag and count
                        // change on the object the activity holds.
                        it.isPraise = false

                        // 更新文本
                        val d = this.compatGetDrawable(R.mipmap.community_praise_normal)
                        holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
                        // Unliking lowers the count by one, so praiseNum 10 becomes 9 before the
                        // event is posted.
                        it.praiseNum--
                        holder.vPraiseCount.text = it.praiseNum.toString()

                        // 更新Bus
                        this.postEvent(Bus.POST_INFO_CHANGED, it)
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在取消点赞", "已取消")))

            } else {
                attach(
                    requester(it).praiseContent(it.id, 1)
                        .requestSchedulers(),
                    holder.adapter.activity
                ).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                    override fun onSuccess(o: EmptyEntity) {
                        it.isPraise = true

                        // 更新文本
                        val d = this.compatGetDrawable(R.mipmap.community_praise_pressed)
                        holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
                        // Liking raises the count by one, so 9 becomes 10, and the event then
                        // carries the updated object.
                        it.praiseNum++
                        holder.vPraiseCount.text = it.praiseNum.toString()

                        // 更新Bus
                        this.postEvent(Bus.POST_INFO_CHANGED, it)
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在点赞", "已点赞")))
            }
        }
    }
}
