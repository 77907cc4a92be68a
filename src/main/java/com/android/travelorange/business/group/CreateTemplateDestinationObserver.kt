/*
 * Handles the destination-detail response for one entry of a shared list, and once every entry has
 * a description, copies those descriptions onto the activity's input destinations and requests
 * template creation. Several observers can share tempEntityList, each writing only its own index.
 * A null desc marks an entry whose answer has not arrived yet. On error it shows a failure message
 * and re-enables the submit button.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.DestinationInfo
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.R

class CreateTemplateDestinationObserver(private val index: Int, private val activity: GroupTemplateCreateActivity, private val tempEntityList: MutableList<DestinationNoticeEntity>) : SimpleObserver<MutableList<DestinationInfo>, DestinationInfo>() {
    override fun onSuccess(o: MutableList<DestinationInfo>) {
        if (o.isNotEmpty()) {
            val response = o[0]
            // Prefers the province description and falls back to the country one when the
            // province's is null or empty.
            tempEntityList[index].desc = response.provinceDestinationInfo
            if (tempEntityList[index].desc.isNullOrEmpty()) {
                //如果省份没有简介
                tempEntityList[index].desc = response.countryDestinationInfo
            }
        }
        // An empty response or a missing description still ends as an empty string, so this entry
        // counts as answered in the check below.
        if (tempEntityList[index].desc == null) {
            //如果国家也没有简介
            tempEntityList[index].desc = ""
        }
        // While any entry is still null, other requests are pending, so nothing is copied and
        // creation is not requested yet.
        if (tempEntityList.all { it.desc != null }) {
            activity.inputDestinations.forEach {
                when (it.type) {
                    SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY -> {
                        // Cities and scenic spots are both matched by city ID. An input
                        // destination with no matching entry keeps its current desc.
                        val city = it.content
                        //用城市ID配对
                        //城市详情获取后，填充到目的地(SearchItem)中
                        tempEntityList.firstOrNull { entity -> entity.cityId == city!!.id }?.let { entity ->
                            it.desc = entity.desc
                        }
                    }
                    SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT -> {
                        val scenicSpot = it.content2
                        //用城市ID配对
                        tempEntityList.firstOrNull { entity -> entity.cityId == scenicSpot!!.cityId }?.let { entity ->
                            it.desc = entity.desc
                        }
                    }
                }
            }
            activity.requestCreateTemplate()
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        // Keeps any message the activity already set; otherwise it uses the default failure text.
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "目的地须知设置失败"
        }
        // When the device is offline, a no-network text replaces the stored message.
        activity.notifyRequestingMessageChange(
                if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境",
                true,
                R.mipmap.sneaker_failure,
                0xFFFF6C6C.toInt(),
                -1
        )
        // Re-enables submit so the user can try again after the failure.
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
