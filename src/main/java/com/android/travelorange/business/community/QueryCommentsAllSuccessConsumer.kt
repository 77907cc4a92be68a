/*
 * Consumer for the all-comments query result that discards each string.
 */
package com.android.travelorange.business.community

import io.reactivex.functions.Consumer

internal object QueryCommentsAllSuccessConsumer : Consumer<String> {

    override fun accept(it: String) {
        // ignore
    }
}
