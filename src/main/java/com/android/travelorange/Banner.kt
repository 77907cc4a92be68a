/*
 * Routes a tapped banner to the screen named by its paramType, passing bannerParam as that
 * screen's extra. Types 1, 2, 5 and 6 open activities with the string parameter, type 3 needs a
 * numeric guide id, and type 4 hands a generated event to HzSDK.
 */
package com.android.travelorange

import com.android.travelorange.api.resp.BannerInfo
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.community.CommunityPostActivity
import com.android.travelorange.business.community.CommunityPostListActivity
import com.android.travelorange.business.demand.DemandDetailActivity
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.HzUtil
import com.pelnovik.hezisdk.HzSDK
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

object Banner {

    fun redirect(bi: BannerInfo, act: RxAppCompatActivity) {

        // Unlisted paramType values, and null if the field is nullable, match no branch, so the
        // tap does nothing.
        when(bi.paramType) {
            // 链接
            1 -> {
                act.startActivity(WebActivity::class.java, mapOf(
                        "title" to bi.title.orEmpty(),
                        "url" to bi.bannerParam.orEmpty()
                ))
            }
            // 向导需求
            2 -> {
                act.startActivity(DemandDetailActivity::class.java, mapOf(
                        "demandInfoId" to bi.bannerParam.orEmpty()
                ))
            }
            // 向导详情
            3 -> {
                // A missing or non-numeric parameter, e.g. "abc", ends redirect without opening
                // anything.
                val guideId = bi.bannerParam?.toLongOrNull() ?: return
                act.startActivity(GuideInfoActivity::class.java, mapOf(
                        "guideId" to guideId
                ))
            }
            // 何子广告
            4 -> {
                // The SDK trigger runs only when a non-null event is generated from the parameter.
                HzUtil.generateTriggerEvent(bi.bannerParam.orEmpty())?.run {
                    HzSDK.getInstance().trigger(act, this)
                }
            }
            // 资讯列表
            5 -> {
                act.startActivity(CommunityPostListActivity::class.java, mapOf(
                        "communityInfoId" to bi.bannerParam.orEmpty()
                ))
            }
            // 资讯详情
            6 -> {
                act.startActivity(CommunityPostActivity::class.java, mapOf(
                        "themeId" to bi.bannerParam.orEmpty()
                ))
            }
        }


    }

}
