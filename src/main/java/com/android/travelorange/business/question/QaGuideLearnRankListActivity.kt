/*
 * A paged ranking list for study. Each row's detail text is its creation time. When a praise is
 * toggled in the adapter, the updated GuideLearnRankInfo is posted on the bus.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideLearnRankInfo
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.garbelor.guide.question.R

/**
 * 备考排行榜：全部排名，可点赞（praiseType 4）
 */
class QaGuideLearnRankListActivity : BaseActivity() {

    /**
     * The adapter is built together with the activity and takes the praise callback that runs
     * after a toggle.
     */
    private val rankAdapter = QaRankAdapter(4, 0, false) { row ->
        // The updated entry lets the guide-learn screen redraw its top three.
        postEvent(Bus.QUESTION_GUIDE_LEARN_PRAISE_STATE_CHANGED, (row.source as GuideLearnRankInfo).apply {
            isPraise = row.isPraise
            praiseNum = row.praiseNum
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        analyticsPageName = "备考排行榜界面"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_list_activity)
        layTitle?.title("排行榜")
        rankAdapter.attach(window.decorView, Runnable {
            val index = rankAdapter.currentIndex
            requester().queryGuideLearnRankList(index, Candy.FETCH_SIZE)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<GuideLearnRankInfo, GuideLearnRankInfo>() {
                        override fun onSuccess(entity: GuideLearnRankInfo) {
                            rankAdapter.show(entity.trainRanking.map {
                                // The detail text is createTime formatted by secondsDayTimeInfo
                                // with the "MM-dd_CH" pattern.
                                QaRankAdapter.Row(it, it.userObj, it.rankingNum, it.createTime.secondsDayTimeInfo("MM-dd_CH"), it.isPraise, it.praiseNum)
                            }, index)
                        }
                    }.ui(ReqUi().pull(rankAdapter.layRefresh)))
        })
    }
}
