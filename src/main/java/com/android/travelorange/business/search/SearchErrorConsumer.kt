/*
 * Error handler for search streams; it only prints the stack trace.
 */
package com.android.travelorange.business.search

import io.reactivex.functions.Consumer

object SearchErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
