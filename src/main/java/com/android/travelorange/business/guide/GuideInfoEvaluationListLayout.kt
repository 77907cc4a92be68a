/*
 * Shows a guide's evaluations in one RecyclerView as two sections, each a one-row title header
 * followed by evaluation rows. requestEvaluationList starts two independent requests, one for
 * agency evaluations and one for tourist evaluations, and each success stores its list in a
 * nullable field and calls notifyUiChange. notifyUiChange keeps the empty layout visible until
 * both fields are set, then appends both lists at once. Clicking a header opens
 * GuideEvaluateListActivity in "ta" or "tourist" mode, using the guide id stored by the latest
 * request call. The class also implements ScrollableViewProvider, so the enclosing page can ask
 * its RecyclerView whether it can scroll.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.business.ta.EvaluationAdapter2
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R

class GuideInfoEvaluationListLayout(context: Context) : FrameLayout(context), GuideInfoPageLayout.ScrollableViewProvider {

  private val taEvaluationAdapter = EvaluationAdapter2("ta2Guide")
  private val touristEvaluationAdapter = EvaluationAdapter2("tourist2Guide")
  /**
   * These title strings must match the ones compared in the header's click listener exactly, or
   * clicking that header does nothing.
   */
  private val taTipAdapter = GuideEvaluationTipAdapter("旅行社评价")
  private val touristTipAdapter = GuideEvaluationTipAdapter("游客评价")

  /**
   * Null means the list has not loaded yet, which is what notifyUiChange checks.
   */
  private var taEvaList: List<EvaluationInfo>? = null
  private var touristEvaList: List<EvaluationInfo>? = null

  /**
   * Kept so header clicks can pass the guide id on; while it is null, clicks are ignored.
   */
  private var mGuideId: Long? = null

  init {
    LayoutInflater.from(context).inflate(R.layout.guide_info_evaluate_list_layout, this)

    // Each header adapter is listed just before the evaluation adapter it titles.
    findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(
        listOf(
            taTipAdapter,
            taEvaluationAdapter,
            touristTipAdapter,
            touristEvaluationAdapter
        )
    )
  }

  fun requestEvaluationList(guideId: Long) {
    mGuideId = guideId

    // Both requests run on their own and may finish in either order; each callback fills only its
    // own field.
    requester()
        .queryTaEvaluationList2(0, 3, mGuideId!!)
        .requestSchedulers()
        .attach(this)
        .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
          override fun onSuccess(o: EvaluationInfo) {
            // The agency response's list is read from evaluationList, while the tourist response's
            // list is read from evaluation.
            taEvaList = o.evaluationList
            notifyUiChange()
          }
        })

    requester()
        .queryTouristEvaluationList(0, 3, mGuideId!!, 0)
        .requestSchedulers()
        .attach(this)
        .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
          override fun onSuccess(o: EvaluationInfo) {
            touristEvaList = o.evaluation
            notifyUiChange()
          }
        })
  }

  // The lists are filled only after both requests have returned.
  private fun notifyUiChange() {
    // If the agency call succeeds first, this is false and the empty layout stays visible; once
    // the tourist call succeeds, both fields are set and the rows are added. If a request never
    // reaches onSuccess, its field stays null and the empty layout remains.
    if (taEvaList != null && touristEvaList != null) {
      findViewById<LinearLayout>(R.id.layEmpty).visibility = View.GONE

      // Both lists are appended in the same pass, so neither section fills in before the other.
      taEvaluationAdapter.append(taEvaList!!, true)
      touristEvaluationAdapter.append(touristEvaList!!, true)
    } else {
      findViewById<LinearLayout>(R.id.layEmpty).visibility = View.VISIBLE
    }
  }

  /**
   * GuideInfoPageLayout.canScrollVertically calls this to query this page's list.
   */
  override fun getScrollableView(): View = findViewById<RecyclerView>(R.id.vRecycler)

  /**
   * A one-row header adapter. The title is also what decides which list a click opens.
   */
  inner class GuideEvaluationTipAdapter(val title: String) : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_info_evaluation_tip_list_content, parent, false))
    }

    // The only data the single row shows is the title, so binding just sets it.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      (holder as ViewHolder).refresh()
    }

    // Fixed at one row whether or not the evaluation lists have loaded.
    override fun getItemCount() = 1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)

      init {
        // mGuideId is read when the click happens, so the listener uses the id from the most
        // recent requestEvaluationList call.
        itemView.setOnClickListener {
          if (mGuideId != null) {
            // A title other than the two compared here opens nothing.
            when {
              title == "旅行社评价" -> itemView.startActivity(GuideEvaluateListActivity::class.java, mapOf("guideId" to mGuideId!!, "mode" to "ta"))
              title == "游客评价" -> itemView.startActivity(GuideEvaluateListActivity::class.java, mapOf("guideId" to mGuideId!!, "mode" to "tourist"))
            }
          }
        }
      }

      fun refresh() {
        vTitle.text = title
      }
    }
  }
}
