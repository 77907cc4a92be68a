/*
 * An RxJava error consumer that ignores every Throwable it receives.
 */
package com.android.travelorange.business.message.chat

import io.reactivex.functions.Consumer

object NotifyReadErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
