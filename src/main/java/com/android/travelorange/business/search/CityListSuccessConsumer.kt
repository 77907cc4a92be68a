/*
 * Ignores the emitted value and only logs that the city lists loaded.
 */
package com.android.travelorange.business.search

import com.android.travelorange.logd

import io.reactivex.functions.Consumer

object CityListSuccessConsumer : Consumer<String> {

    override fun accept(t: String) {
        logd("city lists loaded")
    }
}
