/*
 * When a share request succeeds, shows a "分享完成" notice. It then raises the activity's
 * contentInfo.shareNum by one locally and writes the new count into the adapter's share count
 * view.
 */
package com.android.travelorange.business.community

import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.garbelor.guide.question.R

class ShareContentObserver (private val adapter: CommunityVideoActivity.ContentHeaderAdapter): SimpleObserver<EmptyEntity, EmptyEntity>() {
    override fun onSuccess(o: EmptyEntity) {
        Candy.sneaker(adapter.activity, "分享完成",R.mipmap.sneaker_success)
        adapter.activity.contentInfo.shareNum += 1
        // Skipped if vShareCount is null. shareNum has already been increased.
        adapter.vShareCount?.text = adapter.activity.contentInfo.shareNum.toString()
    }
}
