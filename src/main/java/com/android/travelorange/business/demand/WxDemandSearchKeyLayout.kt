/*
 * Shows two tag clouds of search keywords. One is the history, read with spReadString under
 * "search"/"wxDemandKey"; the other is a hot list fetched from demandSearchAssist. reset()
 * rebuilds both from the current state and hides any section that has nothing to show. It runs at
 * init, after the history is cleared, and after the hot list arrives. Taps on any tag go to cb,
 * which the search activity sets to fill the input and run a search.
 */
package com.android.travelorange.business.demand

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.fromJson
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import kotlinx.android.synthetic.main.wx_demand_search_key_layout.view.*

class WxDemandSearchKeyLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // While null, tag taps do nothing.
    var cb: OnKeywordClickListener? = null

    // Empty until demandSearchAssist succeeds, so the first reset in init hides the hot section.
    private val hotList = mutableListOf<String>()

    init {
        LayoutInflater.from(context).inflate(R.layout.wx_demand_search_key_layout, this)
        // consume clicks so they don't reach the views below
        setOnClickListener {
            return@setOnClickListener
        }
        vHistoryClear.setOnClickListener {
            // Writing an empty string, rather than a list, makes reset treat the history as absent
            // and hide layHistory.
            spWrite(this@WxDemandSearchKeyLayout, "search", "wxDemandKey", "")
            reset()
        }
        // Runs before the request so stored history shows at once, while the hot section appears
        // only after the response.
        reset()
        // request
        requestDemandSearchAssist()
    }

    private fun requestDemandSearchAssist() {
        // Only onSuccess is overridden here, so a failed request leaves hotList and the hot
        // section unchanged.
        requestSchedulers(requester(this).demandSearchAssist())
                .attach(this).subscribe(object: SimpleObserver<List<String>, List<String>>(){
                    override fun onSuccess(o: List<String>) {
                        // Replaces rather than appends, so the list holds exactly the latest
                        // response.
                        hotList.clear()
                        hotList.addAll(o)
                        reset()
                    }
                })
    }

    // Rebuilds both sections from scratch each call: the history is re-read from storage, and the
    // hot list comes from hotList.
    private fun reset() {
        val historyList = spReadString(this, "search", "wxDemandKey")
        if (historyList.isNotEmpty()) {
            layHistory.visibility = View.VISIBLE
            val type = object : TypeToken<List<String>>() {}.type
            resetHistory(fromJson<List<String>>(this, historyList, type))
        } else {
            layHistory.visibility = View.GONE
        }
        if (hotList.isNotEmpty()) {
            layHot.visibility = View.VISIBLE
            resetHot(hotList)
        } else {
            layHot.visibility = View.GONE
        }
    }

    private fun resetHistory(historyList: List<String>) {
        // A new adapter is built on every reset. History and hot tags share one item layout and
        // differ only in background drawable.
        vHistory.adapter = object : TagAdapter<String>(historyList) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val root = LayoutInflater.from(parent.context)
                        .inflate(R.layout.search_key_list_special_content, parent, false)
                val vValue: TextView = root.findViewById(R.id.vValue)
                vValue.setBackgroundResource(R.drawable.b_gray_eeeeee_round_4_selector)
                vValue.text = s
                vValue.setOnClickListener {
                    // Passes the tag's own text, which is never null here.
                    cb?.onKeywordClick(it, s)
                }
                return root
            }
        }
    }

    private fun resetHot(hotList: List<String>) {
        vHot.adapter = object : TagAdapter<String>(hotList) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val root = LayoutInflater.from(parent.context)
                        .inflate(R.layout.search_key_list_special_content, parent, false)
                val vValue: TextView = root.findViewById(R.id.vValue)
                vValue.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                vValue.text = s
                vValue.setOnClickListener {
                    cb?.onKeywordClick(it, s)
                }
                return root
            }
        }
    }

    interface OnKeywordClickListener {
        /**
         * keyword is nullable. The activity ignores a null or empty keyword.
         */
        fun onKeywordClick(v: View, keyword: String?)
    }
}
