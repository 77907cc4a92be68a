/*
 * Consumer for errors from the all-comments query that drops every throwable.
 */
package com.android.travelorange.business.community

import io.reactivex.functions.Consumer

internal object QueryCommentsAllErrorConsumer : Consumer<Throwable> {

    override fun accept(it: Throwable) {
        // ignore
    }
}
