/*
 * The ranking for one activity, limited to the current day. onCreate must set qai from the intent
 * before anything else, because the lazy rankAdapter reads qai.id the first time it is used, at
 * attach. Each page query sends the day's start and end in seconds. A praise toggle in the adapter
 * posts the updated ArenaRankInfo on the bus.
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
import com.android.travelorange.api.resp.ArenaRankInfo
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.fromJson
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDaySecondsStartTimeStamp
import com.android.travelorange.zeroTrim
import com.garbelor.guide.question.R

/**
 * 答题活动今日全部排名，可点赞（praiseType 1）。The caller passes the activity as JSON under
 * "questionActiveInfo".
 */
class QaActiveThemeRankListActivity : BaseActivity() {

    private lateinit var qai: QuestionActiveInfo

    /**
     * Lazy because qai is lateinit and only set in onCreate; building the adapter when the object
     * is constructed would hit an uninitialised qai.
     */
    private val rankAdapter by lazy {
        QaRankAdapter(1, qai.id, true) { row ->
            // The updated entry lets the activity screen redraw its top three.
            postEvent(Bus.QUESTION_ACTIVE_ARENA_PRAISE_STATE_CHANGED, (row.source as ArenaRankInfo).apply {
                isPraise = row.isPraise
                praiseNum = row.praiseNum
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        analyticsPageName = "答题活动排行榜界面"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_list_activity)
        qai = fromJson(intent.getStringExtra("questionActiveInfo"), QuestionActiveInfo::class.java)
        // A null name leaves the title as "排行榜" alone.
        layTitle?.title("${qai.name ?: ""}排行榜")
        // Today's ranking, as on the activity screen: from midnight to the day's last second.
        val startTime = (System.currentTimeMillis() / 1000).secondsDaySecondsStartTimeStamp()
        // 86400 seconds minus one makes the range inclusive. For example, a start of S gives an
        // end of S + 86399.
        val endTime = startTime + (60 * 60 * 24) - 1
        rankAdapter.attach(window.decorView, Runnable {
            val index = rankAdapter.currentIndex
            requester().queryActiveQuestionsRankList(index, Candy.FETCH_SIZE, qai.id, startTime, endTime)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ArenaRankInfo, ArenaRankInfo>() {
                        override fun onSuccess(entity: ArenaRankInfo) {
                            rankAdapter.show(entity.arenaInfo.map {
                                // The score is turned into a string and passed through zeroTrim,
                                // then "分" is appended.
                                QaRankAdapter.Row(it, it.userObj, it.rankingNum, it.score.toString().zeroTrim() + "分", it.isPraise, it.praiseNum)
                            }, index)
                        }
                    }.ui(ReqUi().pull(rankAdapter.layRefresh)))
        })
    }
}
