package com.android.travelorange.business.community

import com.android.travelorange.toast
import io.reactivex.functions.Consumer

object RequestQueryCommentsAllList3: Consumer<Throwable> {
    /**
     * Tells the user that the comments could not be loaded.
     */
    override fun accept(t: Throwable?) {
        toast("评论加载失败")
    }
}
