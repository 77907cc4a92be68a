/*
 * Handles a successful unpraise request. It clears the praised flag, restores the normal icon, and
 * lowers the shown count by one.
 */
package com.android.travelorange.business.community

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.compatGetDrawable
import com.garbelor.guide.question.R

class UnPraiseObserver(private val info: ContentInfo, private val listener: ThemeItemPraiseClick) : SimpleObserver<EmptyEntity, EmptyEntity>() {
    override fun onSuccess(o: EmptyEntity) {
        info.isPraise = false
        val d = compatGetDrawable(R.mipmap.community_praise_normal_tiny)
        listener.holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
        // The count changes only after the server succeeds, so a failed request leaves both the
        // data and the view as they were.
        info.praiseNum--
        listener.holder.vPraiseCount.text = info.praiseNum.toString()
    }
}
