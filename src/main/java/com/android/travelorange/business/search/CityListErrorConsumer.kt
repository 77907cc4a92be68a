/*
 * Error handler for loading the city lists; it only prints the stack trace.
 */
package com.android.travelorange.business.search

import io.reactivex.functions.Consumer

object CityListErrorConsumer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
