/*
 * Runs a paged search over the demand list, using the typed keyword plus the conditions held by
 * layFilterCondition. Results show in a recycler made of the demand adapter followed by the
 * load-more adapter. Every new search (filter submit, submit button, keyword tap, pull refresh)
 * resets currentIndex to 0 and fetchOver to false before calling requestDemandList. Scrolling to
 * the bottom instead continues from the current item count. A successful response fills the list,
 * toggles the empty view and updates fetchOver. It also records the search word in the keyword
 * history that WxDemandSearchKeyLayout reads under the same "search"/"wxDemandKey" key. Back
 * presses and activity results go to the filter panel first.
 */
package com.android.travelorange.business.demand

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.wx_demand_search_activity.*

class WxDemandSearchActivity : BaseActivity() {

    // Offset of the first row to fetch. 0 means a fresh search whose response replaces the list,
    // and any other value means the response is appended.
    private var currentIndex = 0
    // Set after each successful response. While true, reaching the bottom fetches nothing, until a
    // pull refresh or a new search clears it.
    private var fetchOver = false

    private var wxDemandAdapter = WxDemandAdapter()
    private var loadMoreAdapter = LoadMoreAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(compatGetColor(this, R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wx_demand_search_activity)

        layFilterCondition.submitClickListener = View.OnClickListener {
            currentIndex = 0
            fetchOver = false
            requestDemandList()
        }

        // Returning false leaves the touch unconsumed, so the keyboard closes while the recycler
        // still scrolls normally.
        vRecycler.setOnTouchListener { v, event ->
            hideSoftKeyboard(this@WxDemandSearchActivity)
            return@setOnTouchListener false
        }

        vRecycler.initialAdapter(listOf(
                wxDemandAdapter, loadMoreAdapter
        ))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // Offset paging by row count: with 20 rows already shown, the next request starts
                // at index 20.
                currentIndex = wxDemandAdapter.itemCount
                requestDemandList()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestDemandList()
        }, vRecycler)

        // A tapped history or hot keyword fills the input and searches at once. The keyword panel
        // itself is hidden only once a response succeeds, in dealHistoryAfterSearching.
        laySearchKey.cb = object : WxDemandSearchKeyLayout.OnKeywordClickListener {
            override fun onKeywordClick(v: View, keyword: String?) {
                if (!keyword.isNullOrEmpty()) {
                    vSearchInput.setText(keyword!!)
                    hideSoftKeyboard(this@WxDemandSearchActivity)
                    layFilterCondition.stateChangeToHide()
                    currentIndex = 0
                    fetchOver = false
                    requestDemandList()
                }
            }
        }

        vSearchInput.setOnClickListener {
            layFilterCondition.stateChangeToHide()
        }
        vSearchInput.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) layFilterCondition.stateChangeToHide()
        }
        vSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing the input brings the keyword panel back. The result list underneath is
                // left as it is.
                if (s.isEmpty()) {
                    laySearchKey.visibility = View.VISIBLE
                    layFilterCondition.stateChangeToHide()
                }
            }
        })
        vSubmit.setOnClickListener(View.OnClickListener {
            hideSoftKeyboard(this)
            layFilterCondition.stateChangeToHide()
            currentIndex = 0
            fetchOver = false
            requestDemandList()
        })

    }


    // Reads the input text and every filter condition at call time, so callers must set
    // currentIndex and fetchOver first.
    private fun requestDemandList() {
        // 加载动画
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        // 请求
        var searchWord = vSearchInput.text.toString()
        if (searchWord.isEmpty()) {
            searchWord = ""
        }
        requestSchedulers(
                requester(this).demandGetWxDemandList(currentIndex, Candy.FETCH_SIZE,
                        searchWord, "", "",
                        layFilterCondition.conditionDeparture, layFilterCondition.conditionEndLocation,
                        layFilterCondition.conditionGroupNature, layFilterCondition.conditionGroupType,
                        layFilterCondition.conditionGuideCost, layFilterCondition.conditionGuideLanguage,
                        layFilterCondition.conditionGuideAge,
                        layFilterCondition.conditionOrderByType))
                .attach(this).subscribe(object : SimpleObserver<DemandInfo, DemandInfo>() {
                    override fun onSuccess(o: DemandInfo) {
                        // Records searchWord as captured when the request was sent, not the
                        // input's text at response time.
                        dealHistoryAfterSearching(searchWord)

                        val demandList = o.demandList
                        // 填充
                        if (currentIndex == 0) {
                            wxDemandAdapter.set(demandList)
                        } else {
                            wxDemandAdapter.add(demandList)
                        }
                        // 空状态
                        layEmpty.visibility = if (wxDemandAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // 判断是否已经没有数据了
                        fetchOver = loadMoreAdapter.hideRefreshing(
                                wxDemandAdapter.itemCount, demandList.size)
                    }
                }.ui(ReqUi().pull(layRefresh).disable(vSubmit).loading(vSearching)))
    }

    // Keeps the history newest first, without duplicates, and capped at 10 entries. An empty or
    // null keyword only hides the keyword panel and leaves the stored history unchanged.
    private fun dealHistoryAfterSearching(keyword: String?) {
        laySearchKey.visibility = View.GONE
        if (!keyword.isNullOrEmpty()) {
            val oldHistoryList = mutableListOf<String>()
            val newHistoryList = mutableListOf<String>()
            // read old
            val oldHistoryInfo = spReadString(this, "search", "wxDemandKey")
            // An empty stored string means no history. The clear button in WxDemandSearchKeyLayout
            // writes exactly that.
            if (oldHistoryInfo.isNotEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                oldHistoryList.addAll(fromJson<List<String>>(this, oldHistoryInfo, type))
            }
            // mix
            newHistoryList.add(keyword!!)
            oldHistoryList.forEach {
                // The new keyword plus at most 9 older entries. An exact match of the keyword is
                // dropped so it is not listed twice. Example: old ["a","b","c"] with keyword "b"
                // becomes ["b","a","c"].
                if (newHistoryList.size < 10 && it != keyword) {
                    newHistoryList.add(it)
                }
            }
            // write
            spWrite(this, "search", "wxDemandKey", toJson(this, newHistoryList))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 下拉筛选条件
        layFilterCondition.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // 下拉筛选条件
        val needHandle = !layFilterCondition.handleBackPressed()
        if (needHandle) super.onBackPressed()
    }
}
