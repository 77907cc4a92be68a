/*
 * Shows a keyword panel for community search, made of a history section and a hot section, each a
 * flow of clickable tags. History is read from shared preferences as JSON text, parsed into a list
 * of strings and shown only when the stored text is non-empty. The hot section is shown only when
 * the in-memory list has entries. Tapping any tag passes the view and its keyword to the optional
 * listener. The clear button empties the stored history and rebuilds both sections through the
 * same refresh used at construction.
 */
package com.android.travelorange.business.community

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.fromJson
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.community_search_key_layout.view.*

class CommunitySearchKeyLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // Receives the tapped tag view and its keyword text from either section.
    interface OnKeywordClickListener {
        fun onKeywordClick(v: View, keyword: String?)
    }

    private val _hotList = mutableListOf<String>()
    // When null, tag taps are ignored.
    var cb: OnKeywordClickListener? = null


    init {
        LayoutInflater.from(context).inflate(R.layout.community_search_key_layout, this)
        // An empty listener makes the layout clickable, so taps on its blank area are consumed
        // here instead of reaching views beneath it.
        setOnClickListener {  }
        vHistoryClear.setOnClickListener {
            // Writing an empty string makes the following refresh hide the history section.
            spWrite("search", "communityKey", "")
            reset()
        }
        reset()
    }


    // Rebuilds both sections from current data and is safe to call again after the history
    // changes.
    private fun reset() {
        val historyText = spReadString("search", "communityKey")
        if (historyText.isNotEmpty()) {
            layHistory.visibility = View.VISIBLE
            // The anonymous TypeToken subclass keeps the generic element type, so the JSON array
            // is parsed as strings.
            val type = object : TypeToken<List<String>>() {}.type
            resetHistory(fromJson(historyText, type))
        } else {
            layHistory.visibility = View.GONE
        }


        if (_hotList.isNotEmpty()) {
            layHot.visibility = View.VISIBLE
            resetHot(_hotList)
        } else {
            layHot.visibility = View.GONE
        }
    }

    // Each history tag gets the gray rounded background, and its click reports the tag's own
    // string.
    private fun resetHistory(historyList: MutableList<String>) {
        vHistory.adapter = object : TagAdapter<String>(historyList) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_key_list_special_content, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                vValue.setBackgroundResource(R.drawable.b_gray_eeeeee_round_4_selector)
                vValue.text = s
                vValue.setOnClickListener { cb?.onKeywordClick(it, s) }
                return view
            }
        }
    }

    // Same as the history tags except for the background drawable.
    private fun resetHot(hotList: MutableList<String>) {
        vHot.adapter = object : TagAdapter<String>(hotList) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.search_key_list_special_content, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                vValue.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                vValue.text = s
                vValue.setOnClickListener { cb?.onKeywordClick(it, s) }
                return view
            }
        }
    }


}
