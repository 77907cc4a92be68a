/*
 * Fills the desc of one destination entry, picked by index, from a notice lookup. It tries the
 * province-level text first, then the country-level text, then a generated placeholder. Several
 * observers share one entities list, so whichever finishes last sees every desc filled. That
 * observer copies each desc onto input destinations with the same cityId and then triggers the
 * group update. On error it shows a failure banner and re-enables submit.
 */
package com.android.travelorange.business.group

import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.DestinationInfo
import com.garbelor.guide.question.R

class DestinationNoticeObserver(private val index: Int, private val activity: GroupEditActivity, private val entities: List<DestinationNoticeEntity>): SimpleObserver<List<DestinationInfo>, List<DestinationInfo>>() {

    override fun onSuccess(o: List<DestinationInfo>) {
        if (o.isNotEmpty()) {
            val info = o[0]
            // 目的地须知
            entities[index].desc = info.provinceDestinationInfo
            if (entities[index].desc.isNullOrEmpty()) {
                // 目的地须知(省级)为空，则显示目的地须知(国家级)
                entities[index].desc = info.countryDestinationInfo
            }
        }

        // 当前请求的目的地须知内容为空，则保存默认提示信息
        if (entities[index].desc == null) {
            // After this line desc is never null, so this entry counts toward the all-filled check
            // below.
            entities[index].desc = entities[index].name + "的" + "目的地须知"
        }

        // Until every shared entry has a desc, this observer only records its own result and
        // leaves the update to a later one.
        if (entities.all { it.desc != null }) { // 所有目的地须知内容都已更新
            entities.forEach {
                val tempCityId = it.cityId
                val tempDesc = it.desc
                activity.inputDestinations
                    .filter { it.desc == null }
                    .forEach {
                        val cityId = it.cityId
                        // Only input destinations that still lack a desc are filled, and an entity
                        // with a null cityId never matches.
                        if (tempCityId != null && cityId == tempCityId) {
                            it.desc = tempDesc
                        }
                    }
            }

            /**
             * 添加完成目的地须知内容，重新更新团队信息
             */
            activity.submitUpdateGroup2()
        }
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        // A message already set by earlier steps is kept; only a missing or empty one is replaced
        // by the default.
        if (activity.sneakerResultMessage.isNullOrEmpty()) {
            activity.sneakerResultMessage = "目的地须知设置失败"
        }
        val message = if (Candy.hasNetwork()) activity.sneakerResultMessage!! else "暂无网络环境"
        activity.notifyRequestingMessageChange(message, true, R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), -1)
        activity.findViewById<TextView>(R.id.vSubmit).isEnabled = true
    }
}
