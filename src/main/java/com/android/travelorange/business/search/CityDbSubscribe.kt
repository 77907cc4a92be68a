package com.android.travelorange.business.search

import com.android.travelorange.Candy
import com.android.travelorange.api.resp.CityInfo

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Emits the cached cities of one region (domestic or international) that have a name and a pinyin,
 * sorted by pinyin so the letter sections stay together.
 */
class CityDbSubscribe(private val china: Boolean, private val list: List<CityInfo>) : ObservableOnSubscribe<List<CityInfo>> {

    override fun subscribe(e: ObservableEmitter<List<CityInfo>>) {
        e.onNext(list.filter { it.name != null && !it.namePy.isNullOrEmpty() && (it.type == Candy.CHINA) == china }
                .sortedBy { it.namePy!!.uppercase() })
        e.onComplete()
    }
}
