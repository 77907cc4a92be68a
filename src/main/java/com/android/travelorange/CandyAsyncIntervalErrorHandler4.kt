/*
 * Swallows every Throwable given to it: nothing is logged or rethrown.
 */
package com.android.travelorange

import io.reactivex.functions.Consumer

/**
 * 异步任务的错误回调，错误在这里被忽略
 * @see [com.android.travelorange.asyncInterval]
 */
object CandyAsyncIntervalErrorHandler4 : Consumer<Throwable> {

    override fun accept(it: Throwable) {
    }
}
