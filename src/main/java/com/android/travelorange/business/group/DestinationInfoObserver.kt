/*
 * Fills in the notice text for one entry of tempEntityList, chosen by index, from a lookup result,
 * and continues group creation once every entry has a notice. Every element is cast to
 * DestinationNoticeEntity, so any other type throws. onError leaves the entry's desc untouched, so
 * a failed lookup keeps the all-filled check below from passing unless desc was set earlier.
 */
package com.android.travelorange.business.group

import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.DestinationInfo
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.R

class DestinationInfoObserver(private val index: Int, private val activity: GroupCreateActivity,
                                private val tempEntityList: List<Any>)
    : SimpleObserver<List<DestinationInfo>, List<DestinationInfo>>() {

    override fun onSuccess(o: List<DestinationInfo>) {
        // Only the first DestinationInfo is read; the province text wins, and the country text is
        // used when it is null or empty.
        if (o.isNotEmpty()) {
            val destinationInfo = o[0]
            (tempEntityList[index] as DestinationNoticeEntity).desc =
                destinationInfo.provinceDestinationInfo

            if ((tempEntityList[index] as DestinationNoticeEntity).desc.isNullOrEmpty()) {
                (tempEntityList[index] as DestinationNoticeEntity).desc =
                    destinationInfo.countryDestinationInfo
            }
        }

        // Falls back to name plus a fixed suffix while desc is still null, for example on an empty
        // result or a null country text; an empty country string is not null and stays as the
        // desc.
        if ((tempEntityList[index] as DestinationNoticeEntity).desc == null) {
            (tempEntityList[index] as DestinationNoticeEntity).desc =
                (tempEntityList[index] as DestinationNoticeEntity).name + "的目的地须知"
        }

        // Once every destination has its notice, copy the notices onto the chosen destinations
        // and continue creating the group
        if (tempEntityList.all { (it as DestinationNoticeEntity).desc != null }) {
            activity.inputDestinations.forEach {
                if (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                    val cityInfo = it.content

                    // City items match on their own id, while scenic spots match on their cityId
                    // and so take their city's notice; with duplicate cityIds the first entry
                    // wins, and unmatched items keep their desc.
                    val destinationNoticeEntity = tempEntityList.firstOrNull {
                        (it as DestinationNoticeEntity).cityId == cityInfo!!.id
                    } as DestinationNoticeEntity?

                    if (destinationNoticeEntity != null) {
                        it.desc = destinationNoticeEntity.desc
                    }
                } else if (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                    val scenicInfo = it.content2

                    val destinationNoticeEntity = tempEntityList.firstOrNull {
                        (it as DestinationNoticeEntity).cityId == scenicInfo!!.cityId
                    } as DestinationNoticeEntity?

                    if (destinationNoticeEntity != null) {
                        it.desc = destinationNoticeEntity.desc
                    }
                }
            }

            activity.requestCreateGroup()
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)

        // -1 passed below is the same int as Color.WHITE.
        activity.sneakerResultMessage.isNullOrEmpty().let {
            if (it) {
                activity.sneakerResultMessage = "目的地须知设置失败"
            }
        }

        val sneakerResultMessage =
            if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"

        activity.notifyRequestingMessageChange(sneakerResultMessage, true,
            R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
