/*
 * A paged ranking of study progress. Each page request asks for Candy.FETCH_SIZE entries at the
 * adapter's currentIndex. Every entry's progress is turned into a percentage string for its row.
 * The pull-refresh layout shows the request state.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideLearnRankInfo
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.toPercentDecimal
import com.garbelor.guide.question.R

/**
 * 备考进度榜：全部排名，进度为答对题数占 lvTotal[8] 的比例，可点赞（praiseType 5）
 */
class QaGuideLearnPercentListActivity : BaseActivity() {

    private val rankAdapter = QaRankAdapter(5, 0, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        analyticsPageName = "备考进度榜界面"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_list_activity)
        layTitle?.title("进度榜")
        rankAdapter.attach(window.decorView, Runnable {
            val index = rankAdapter.currentIndex
            requester().queryGuideLearnPercentList(index, Candy.FETCH_SIZE)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<GuideLearnRankInfo, GuideLearnRankInfo>() {
                        override fun onSuccess(entity: GuideLearnRankInfo) {
                            rankAdapter.show(entity.trainRanking.map {
                                // Float division gives a fraction. For example, a correctScore of
                                // 150 with lvTotal[8] of 300 gives 0.5 before formatting. A
                                // missing user or score counts as 0, and a total of 0 gives NaN or
                                // Infinity instead of throwing.
                                val p = (it.userObj?.correctScore ?: 0).toFloat() / SelfKnowledgeInfo.lvTotal[8]
                                // The computed fraction is formatted by toPercentDecimal for the
                                // row's detail text.
                                QaRankAdapter.Row(it, it.userObj, it.rankingNum, p.toPercentDecimal(), it.isPraise, it.praiseNum)
                            }, index)
                        }
                    }.ui(ReqUi().pull(rankAdapter.layRefresh)))
        })
    }
}
