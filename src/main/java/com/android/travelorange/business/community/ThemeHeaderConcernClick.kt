/*
 * Toggles whether the user follows the community shown in the activity's header. The request is
 * tied to the item view and shows progress and done messages. On success it updates the
 * community's flag, the button's style and label, and posts two bus events for other listeners.
 */
package com.android.travelorange.business.community

import android.view.View
import com.android.travelorange.Bus
import com.android.travelorange.isLogined
import com.android.travelorange.postEvent
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.garbelor.guide.question.R

class ThemeHeaderConcernClick(
        private val holder: CommunityPostListActivity.ThemeHeaderAdapter.ViewHolder,
        private val itemView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Does nothing, with no prompt, when the user is not logged in or no community is loaded.
        if (holder.adapter.activity.isLogined() && holder.adapter.activity.ci != null) {
            if (holder.adapter.activity.ci!!.isFocus_2()) {
                // When `isFocus_2` is true, type 2 is sent to unfollow; otherwise type 1 is sent
                // to follow.
                holder.requester().concernCommunity(holder.adapter.activity.ci!!.id, 2).requestSchedulers().attach(itemView).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        holder.adapter.activity.ci?.setFocus(false)
                        holder.vConcern.setBackgroundResource(R.drawable.b_yellow_ffd100_round_20_selector)
                        holder.vConcern.text = "关注"
                        // The flag and button change only after the server confirms. The info
                        // event carries the updated community object.
                        postEvent(Bus.COMMUNITY_FOCUS_CHANGED)
                        postEvent(Bus.COMMUNITY_INFO_CHANGED, holder.adapter.activity.ci)
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在取消关注", "已取消")))
            } else {
                holder.requester().concernCommunity(holder.adapter.activity.ci!!.id, 1).requestSchedulers().attach(itemView).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(o: EmptyEntity) {
                        holder.adapter.activity.ci!!.setFocus(true)
                        holder.vConcern.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_20_selector)
                        holder.vConcern.text = "已关注"
                        postEvent(Bus.COMMUNITY_FOCUS_CHANGED)
                        postEvent(Bus.COMMUNITY_INFO_CHANGED, holder.adapter.activity.ci)
                    }
                }.ui(ReqUi().sneaker(holder.adapter.activity, "正在关注", "已关注")))
            }
        }
    }
}
