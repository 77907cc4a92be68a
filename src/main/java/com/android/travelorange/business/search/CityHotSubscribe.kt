package com.android.travelorange.business.search

import com.android.travelorange.Candy
import com.android.travelorange.api.resp.CityInfo

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Emits at most 9 hot cities (isHot 2) of one region from the cached cities.
 */
class CityHotSubscribe(private val china: Boolean, private val list: List<CityInfo>) : ObservableOnSubscribe<List<CityInfo>> {

    override fun subscribe(e: ObservableEmitter<List<CityInfo>>) {
        e.onNext(list.filter { it.name != null && it.isHot == 2 && (it.type == Candy.CHINA) == china }.take(9))
        e.onComplete()
    }
}
