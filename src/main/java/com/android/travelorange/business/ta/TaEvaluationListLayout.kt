/*
 * Shows a guide's received evaluations in a paged RecyclerView and gives that list to
 * TaDetailPageLayout as its scrollable view. Callers start it with requestTaEvaluationList, which
 * records the guide id. After that, each scroll to the bottom fetches the next page from an offset
 * equal to the rows already loaded. Each response appends rows, updates the count tip and the
 * empty view, and sets fetchOver from the load-more footer to stop further fetches.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.initialAdapter
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

class TaEvaluationListLayout(context: Context) : FrameLayout(context), TaDetailPageLayout.ScrollableViewProvider {


    /**
     * Evaluation rows come first in the RecyclerView, followed by the load-more footer.
     */
    val evaluationAdapter2 = EvaluationAdapter2("guide2Ta")

    val loadMoreAdapter = LoadMoreAdapter()

    /**
     * Null until the first requestTaEvaluationList call, so scrolling to the bottom fetches
     * nothing before then.
     */
    private var mTaId: Long? = null

    /**
     * Offset of the next page. A value of 0 marks a first page, both for the footer and for
     * append.
     */
    private var currentIndex = 0

    private var fetchOver = false

    init {
        LayoutInflater.from(context).inflate(R.layout.ta_detail_page_cell_list, this)
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(
            listOf(evaluationAdapter2, loadMoreAdapter)
        )

        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next offset is the current row count; with 20 rows shown, the request starts
                // at index 20.
                currentIndex = evaluationAdapter2.itemCount
                if (mTaId != null) {
                    requestTaEvaluationList(mTaId!!)
                }
            }
        })
    }

    override fun getScrollableView(): View = findViewById<RecyclerView>(R.id.vRecycler)

    /**
     * reInitial resets the offset to 0, so the response is treated as a first page.
     */
    fun requestTaEvaluationList(taId: Long, reInitial: Boolean = false) {
        if (reInitial) {
            currentIndex = 0
        }
        mTaId = taId
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        requester(this@TaEvaluationListLayout).clientUserEvaluationList(
            currentIndex,
            Candy.FETCH_SIZE,
            taId,
            3
        ).requestSchedulers()
            .attach(this@TaEvaluationListLayout)
            .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                override fun onSuccess(opt: EvaluationInfo) {
                    val data = opt.evaList

                    evaluationAdapter2.append(data, currentIndex == 0)
                    // The tip shows only while rows exist, and the empty layout shows only when
                    // none do.
                    findViewById<TextView>(R.id.vTip).visibility =
                        (if (evaluationAdapter2.itemCount < 1) View.GONE else View.VISIBLE)
                    findViewById<TextView>(R.id.vTip).text = "共收到" + opt.count + "个导游的评价"
                    findViewById<LinearLayout>(R.id.layEmpty).visibility =
                        (if (evaluationAdapter2.itemCount < 1) View.VISIBLE else View.GONE)
                    // hideRefreshing gets the total row count and this page's size, and its result
                    // decides whether scroll loads stop.
                    fetchOver = loadMoreAdapter.hideRefreshing(
                        evaluationAdapter2.itemCount,
                        data.size
                    )
                }
            })
    }


}
