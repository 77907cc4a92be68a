/*
 * A consumer of strings whose accept does nothing with its input.
 */
package com.android.travelorange.business.community

import io.reactivex.functions.Consumer

object RequestQueryCommentsAllList2 : Consumer<String> {
    override fun accept(str: String?) {
    }
}
