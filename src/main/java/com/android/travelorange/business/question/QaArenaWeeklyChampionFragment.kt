/*
 * A fragment that lists this week's arena champions. onActivityCreated fixes the Monday-to-Sunday
 * range once and attaches the adapter to the view that onCreateView inflated. Each page query
 * carries the range, and each row shows the number of times the champion held the arena.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.BaseFragment
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaWeeklyChampionInfo
import com.android.travelorange.calendar
import com.android.travelorange.todaySecondsStartTimeStamp
import com.garbelor.guide.question.R
import java.util.Calendar

/**
 * 擂台周榜：本周擂主排名，可点赞（praiseType 2）
 */
class QaArenaWeeklyChampionFragment : BaseFragment() {

    private val rankAdapter = QaRankAdapter(2, 0, true)

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.refresh_list_layout, parent, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This week runs from Monday 00:00 to Sunday's last second.
        val startTime = todaySecondsStartTimeStamp() - (calendar().get(Calendar.DAY_OF_WEEK) + 5) % 7 * 86400L
        // Ends 604799 seconds after the start, so the last second of Sunday is included.
        val endTime = startTime + 7 * 86400L - 1
        // view is non-null here, because onCreateView has already returned it by this point in the
        // fragment lifecycle.
        rankAdapter.attach(view!!, Runnable {
            val index = rankAdapter.currentIndex
            requester().queryArenaChampionList(index, Candy.FETCH_SIZE, startTime, endTime)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ArenaWeeklyChampionInfo, ArenaWeeklyChampionInfo>() {
                        override fun onSuccess(entity: ArenaWeeklyChampionInfo) {
                            rankAdapter.show(entity.challengerList.map {
                                // When arenaNum is null the count reads 0.
                                QaRankAdapter.Row(it, it.userObj, it.rankingNum, "守擂成功${it.arenaNum ?: 0}次", it.isPraise, it.praiseNum)
                            }, index)
                        }
                    }.ui(ReqUi().pull(rankAdapter.layRefresh)))
        })
    }
}
