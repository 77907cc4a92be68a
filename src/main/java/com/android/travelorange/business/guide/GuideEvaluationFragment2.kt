/*
 * Pages through one guide's evaluations, either from tourists or from travel agencies depending on
 * the "mode" argument. currentIndex is the offset sent with each request. fetchOver records the
 * result of hideRefreshing and blocks further scroll loads while it is true. Scrolling to the
 * bottom asks for the next offset. Pull-to-refresh resets both fields and asks again from 0. Each
 * response updates the count label, adds to the adapter and toggles the empty view.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.BaseFragment
import com.android.travelorange.Candy
import com.android.travelorange.initialAdapter
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.business.ta.EvaluationAdapter2
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import kotlinx.android.synthetic.main.guide_evaluate_list_layout.*

class GuideEvaluationFragment2 : BaseFragment() {

    private var guideId = 0L

    // Must be "tourist" or "ta"; these are the only values for which evaluationAdapter gets
    // assigned.
    private lateinit var mode: String

    // Placed after the evaluations in the recycler as the loading footer; its hideRefreshing
    // result decides fetchOver.
    private val loadMoreAdapter = LoadMoreAdapter()
    private lateinit var evaluationAdapter: EvaluationAdapter2

    // Offset of the next page; 0 marks a first-page load, which changes the flags passed to
    // displayRefreshing and append.
    var currentIndex = 0
    // While true, reaching the bottom sends no request; only a refresh sets it back to false.
    var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The arguments bundle must carry both "mode" and "guideId", as GuideEvaluateListActivity
        // provides.
        mode = arguments!!.getString("mode")
        guideId = arguments!!.getLong("guideId", 0L)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.guide_evaluate_list_layout, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter has to exist before initialAdapter below, which reads it.
        when (mode) {
            "tourist" -> {
                evaluationAdapter = EvaluationAdapter2("tourist2Guide")
            }
            "ta" -> {
                evaluationAdapter = EvaluationAdapter2("ta2Guide")
            }
        }

        // Order matters: evaluation rows come first and the load-more footer follows them.
        vRecycler.initialAdapter(listOf(evaluationAdapter, loadMoreAdapter))

        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset equals the rows already loaded; for example, with 20 rows shown
                // the request starts at 20.
                currentIndex = evaluationAdapter.itemCount
                requestQueryEvaluationList()
            }
        })

        layRefresh.apply {
            PtrHeaderHelper.initDefault(context, this)
            setPtrHandler(object : PtrHandler {
                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // Looks up the recycler by id instead of using the content argument to decide
                    // whether a pull-down may start.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, findViewById<RecyclerView>(R.id.vRecycler), header)
                }

                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    // Both are reset before the request, so the response is treated as a first
                    // page and scroll loading is enabled again.
                    currentIndex = 0
                    fetchOver = false

                    requestQueryEvaluationList()
                }
            })
        }

        // First load; currentIndex is still 0 here.
        requestQueryEvaluationList()
    }

    fun requestQueryEvaluationList() {
        // The flag is true only for a first-page load (initial or refresh) and false for scroll
        // loads.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        when (mode) {
            "tourist" -> {
                requester(this)
                        .queryTouristEvaluationList(currentIndex, Candy.FETCH_SIZE, guideId, 0)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                            override fun onSuccess(o: EvaluationInfo) {
                                vCount.run {
                                    setBackgroundColor(compatGetColor(R.color.background_gray))
                                    visibility = View.VISIBLE

                                    text = "已评价${o.count}条"
                                }

                                val evaluationList = o.evaluation
                                // The second argument is true only for the first page; later pages
                                // pass false.
                                evaluationAdapter.append(evaluationList, currentIndex == 0)
                                // The empty view appears only when the adapter holds no rows after
                                // this update.
                                layEmpty.visibility = if (evaluationAdapter.itemCount < 1) View.VISIBLE else View.GONE

                                // Receives the total row count and this page's size; its result
                                // decides whether scrolling may load more.
                                fetchOver = loadMoreAdapter.hideRefreshing(evaluationAdapter.itemCount, evaluationList.size)
                            }
                        }.ui(ReqUi().pull(layRefresh).fadeIn(vRecycler)))
            }

            "ta" -> {
                // Same handling as the tourist branch, but it calls a different query without the
                // trailing 0 argument.
                requester(this)
                        .queryTaEvaluationList2(currentIndex, Candy.FETCH_SIZE, guideId)
                        .attach(this)
                        .requestSchedulers()
                        .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                            override fun onSuccess(o: EvaluationInfo) {
                                vCount.run {
                                    setBackgroundColor(compatGetColor(R.color.background_gray))
                                    visibility = View.VISIBLE

                                    text = "已评价${o.count}条"
                                }

                                // This response carries its list in evaluationList, while the
                                // tourist branch reads evaluation.
                                val evaluationList = o.evaluationList
                                evaluationAdapter.append(evaluationList, currentIndex == 0)
                                layEmpty.visibility = if (evaluationAdapter.itemCount < 1) View.VISIBLE else View.GONE

                                fetchOver = loadMoreAdapter.hideRefreshing(evaluationAdapter.itemCount, evaluationList.size)
                            }
                        }.ui(ReqUi().pull(layRefresh).fadeIn(vRecycler)))
            }
        }
    }
}
