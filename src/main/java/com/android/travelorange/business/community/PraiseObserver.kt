/*
 * Handles a successful praise request. It marks the item as praised, swaps the count's icon for
 * the pressed drawable, and adds one to the shown count.
 */
package com.android.travelorange.business.community

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.compatGetDrawable
import com.garbelor.guide.question.R

class PraiseObserver(private val info: ContentInfo, private val listener: ThemeItemPraiseClick) : SimpleObserver<EmptyEntity, EmptyEntity>() {
    override fun onSuccess(o: EmptyEntity) {
        info.isPraise = true
        val d = compatGetDrawable(R.mipmap.community_praise_pressed_tiny)
        listener.holder.vPraiseCount.setCompoundDrawables(d, null, null, null)
        // The count changes only after the server succeeds, so a failed request leaves both the
        // data and the view as they were.
        info.praiseNum += 1
        listener.holder.vPraiseCount.text = info.praiseNum.toString()
    }
}
