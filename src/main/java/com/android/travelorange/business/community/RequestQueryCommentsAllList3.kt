package com.android.travelorange.business.community

import io.reactivex.functions.Consumer

object RequestQueryCommentsAllList3: Consumer<Throwable> {
    /**
     * Swallows the error, so a failed request passes silently.
     */
    override fun accept(t: Throwable?) {
    }
}
