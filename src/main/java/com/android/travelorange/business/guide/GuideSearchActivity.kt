/*
 * Runs a guide search screen where typed text drives, after a 700 ms pause, a hot keyword
 * suggestion query, and a submit, suggestion click or history click runs a paged guide list query.
 * Each non-empty search keyword is saved into a per-user history list in shared preferences,
 * newest first and at most ten entries, which feeds the history list. The fields currentIndex,
 * fetchOver, lastSearchKeyword and lastClickKeyword are shared by the click handlers, the text
 * stream and the paging callbacks. They decide whether a response replaces or appends results and
 * whether a text change is ignored.
 */
package com.android.travelorange.business.guide

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.logd
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.SearchKeyInfo
import com.android.travelorange.view.WrappableGridLayoutManager
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.google.gson.reflect.TypeToken

import `in`.srain.cube.views.ptr.PtrFrameLayout

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.guide_search_activity.*

class GuideSearchActivity : BaseActivity() {
    // Holds the text just written into the input by a suggestion or history click, so the
    // debounced text stream can skip that one change instead of showing suggestions for it; it is
    // cleared once it has been matched.
    private var lastClickKeyword: String? = null
    // Set only for non-empty keywords in requestQueryOrangeListBySearch; the submit button
    // compares against it to skip repeating the same search.
    private var lastSearchKeyword: String? = null
    private val MAX_HISTORY_COUNT = 10
    private val guideAdapter = GuideAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()
    // Offset of the next page request: 0 means a fresh search whose result replaces the list, any
    // other value is the count of guides already shown, and the result is appended.
    private var currentIndex = 0
    // Becomes true when loadMoreAdapter reports that the last page was reached; it stops
    // scroll-to-bottom loading until a pull refresh resets it.
    private var fetchOver = false
    private val guideSearchHistoryAdapter = GuideSearchHistoryAdapter()
    private lateinit var guideSearchKeyAdapter: GuideSearchKeyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(compatGetColor(R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_search_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            window.statusBarColor = compatGetColor(R.color.colorPrimary)
        }

        // Every text change is emitted, but debounce only passes the last value after 700 ms
        // without a new one, so typing "abc" quickly sends a single suggestion query for "abc";
        // results are handled on the main thread.
        attach(rxSearchEmitter()
                .debounce(700L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()), this)
                .subscribe({
                    // text set from a clicked key/history item must not trigger a hot keyword query
                    if (TextUtils.equals(it, lastClickKeyword)) {
                        lastClickKeyword = null
                        logd(this@GuideSearchActivity, "ignore click searching to query orange key")
                    } else {
                        logd(this@GuideSearchActivity, "rxSearchEmitter last click keyword[${lastClickKeyword}]  key[${it}]")
                        // Clearing the input hides the suggestions; the history list is shown
                        // again by the text watcher in rxSearchEmitter, not here.
                        if (it.isNullOrEmpty()) {
                            vKey.visibility = GONE
                        } else {
                            layHistory.visibility = GONE
                            attach(requester(this)
                                    .querySearchHotKeyword(1, it.toString())
                                    .requestSchedulers(), this)
                                    .subscribe(object : SimpleObserver<List<SearchKeyInfo>, List<SearchKeyInfo>>() {
                                        override fun onSuccess(o: List<SearchKeyInfo>) {
                                            vKey.visibility = if (o.isNotEmpty()) VISIBLE else GONE
                                            val keyList = mutableListOf<String>()
                                            o.forEach {
                                                // Suggestions with a null or empty keyword are
                                                // dropped, so the list shown can be shorter than the
                                                // response, while vKey visibility is decided by the
                                                // response size.
                                                if (!it.keyword.isNullOrEmpty()) {
                                                    keyList.add(it.keyword!!)
                                                }
                                            }
                                            guideSearchKeyAdapter.set(keyList)
                                        }
                                    }.ui(ReqUi().loading(vSearching)))
                        }
                    }
                }, {

                })
        // Every submit hides both the history and the suggestion lists and resets paging to the
        // first page, even when the search is skipped because the input is empty or equal to
        // lastSearchKeyword.
        vSubmit.setOnClickListener {
            layHistory.visibility = GONE
            vKey.visibility = GONE
            currentIndex = 0
            val keyword = vSearchInput.text.toString()
            if (keyword.isEmpty()) {
                Candy.sneakerError(this, "搜索内容不能为空")
            } else {
                if (lastSearchKeyword == keyword) {
                    logd(this, "searching same value. ignore")
                } else {
                    requestQueryOrangeListBySearch(keyword)
                }
            }
        }
        // Returning false lets the list still scroll and handle the touch after the keyboard is
        // hidden; the same pattern is used for vKey and vHistory below.
        vRecycler.setOnTouchListener { _, _ ->
            vRecycler.hideSoftKeyboard()
            false
        }
        vRecycler.setPadding(vRecycler.context.resources.getDimensionPixelSize(R.dimen.edge), 0, 0, 0)
        vRecycler.initialAdapter(listOf(guideAdapter, loadMoreAdapter))
        // Loads the next page using the number of guides already shown as the offset, e.g. 20
        // shown items request from index 20, and it reads the keyword from the current input text.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = guideAdapter.itemCount
                val keyword = vSearchInput.text.toString()
                requestQueryOrangeListBySearch(keyword)
            }
        })
        // A pull refresh restarts paging from index 0 and re-enables loading more before querying
        // the current input text again.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            val keyword = vSearchInput.text.toString()
            requestQueryOrangeListBySearch(keyword)
        }, vRecycler)

        vKey.setOnTouchListener { _, _ ->
            vKey.hideSoftKeyboard()
            false
        }
        vKey.itemAnimator = FadeInAnimator()
        // Suggestions are laid out by a grid layout manager with a span count of 1.
        vKey.layoutManager = WrappableGridLayoutManager(vKey.context, 1)
        guideSearchKeyAdapter = GuideSearchKeyAdapter()
        guideSearchKeyAdapter.setOnItemClickListener(object : GuideSearchKeyAdapter.OnItemClickListener {
            override fun onItemClick(view: View, value: String, position: Int) {
                vSearchInput.setText(value)
                vSearchInput.setSelection(value.length)
                // lastClickKeyword is assigned after setText; the debounced emission comes at
                // least 700 ms later, so it still finds the value and ignores that text change.
                lastClickKeyword = value
                vKey.visibility = GONE
                currentIndex = 0
                requestQueryOrangeListBySearch(value)
            }
        })
        vKey.adapter = guideSearchKeyAdapter

        vHistory.setOnTouchListener { _, _ ->
            vHistory.hideSoftKeyboard()
            false
        }
        vHistory.itemAnimator = FadeInAnimator()
        vHistory.layoutManager = LinearLayoutManager(vHistory.context)
        guideSearchHistoryAdapter.setOnItemClickListener(object : GuideSearchHistoryAdapter.OnItemClickListener {
            override fun onItemClick(view: View, value: String, position: Int) {
                vSearchInput.setText(value)
                vSearchInput.setSelection(value.length)
                lastClickKeyword = value
                layHistory.visibility = GONE
                currentIndex = 0
                requestQueryOrangeListBySearch(value)
            }
        })
        vHistory.adapter = guideSearchHistoryAdapter
        rxQueryHistory()
        vHistoryClear.setOnClickListener {
            // The history is stored under "searchHistory#" plus the user id, e.g.
            // "searchHistory#42", or "searchHistory#%" when there is no current user; the same key
            // is built in rxQueryHistory and rxSaveOrUpdateHistory.
            val key = App.get().currentUser?.userId?.toString()?.let { it } ?: "%"
            spWrite(this, "guide", "searchHistory#${key}", "")
            guideSearchHistoryAdapter.set(mutableListOf())
        }
    }

    // Callers set currentIndex before calling: 0 shows the refreshing state and replaces the list
    // on success, any other value appends the returned page. An empty keyword is still sent to the
    // server but not stored as lastSearchKeyword or in history.
    fun requestQueryOrangeListBySearch(keyword: String) {
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        if (keyword.isNotEmpty()) {
            lastSearchKeyword = keyword
            rxSaveOrUpdateHistory(keyword)
        }
        hideSoftKeyboard(this)
        attach(requester(this).queryGuideListBySearch(currentIndex, Candy.FETCH_SIZE, keyword), this)
                .requestSchedulers()
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(o: GuideInfo) {
                        val source = o.guideList
                        if (currentIndex == 0) {
                            guideAdapter.set(source)
                        } else {
                            guideAdapter.add(source)
                        }
                        layEmpty.visibility = if (guideAdapter.itemCount < 1) VISIBLE else GONE
                        // hideRefreshing gets the total shown and the size of this page, and its
                        // result becomes fetchOver, which blocks further scroll loading.
                        fetchOver = loadMoreAdapter.hideRefreshing(guideAdapter.itemCount, source.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }


    // Reads the saved history JSON for the current user off the calling path via requestSchedulers
    // and fills the history list; an empty stored string, as written by the clear button, gives an
    // empty list.
    private fun rxQueryHistory() {
        attach(Observable.create<MutableList<String>> {
            val key = App.get().currentUser?.userId?.toString()?.let { it } ?: "%"
            val historyJson = spReadString(this, "guide", "searchHistory#${key}")
            if (historyJson.isEmpty()) {
                it.onNext(mutableListOf())
            } else {
                it.onNext(fromJson(historyJson, object : TypeToken<List<String>>() {}.type))
            }
            it.onComplete()
        }.requestSchedulers(), this)
                .subscribe({
                    guideSearchHistoryAdapter.set(it)
                }, {

                })
    }

    // Builds the new history with the keyword first, then the old entries without that keyword,
    // stopping at MAX_HISTORY_COUNT. For example, old [b, a, c] and keyword a give [a, b, c]; with
    // ten old entries and a new keyword, the last old one is dropped. The result is written back
    // and then shown in the history list.
    private fun rxSaveOrUpdateHistory(keyword: String) {
        attach(Observable.create<MutableList<String>> {
            val historyList = mutableListOf<String>()
            historyList.add(0, keyword)
            val key = App.get().currentUser?.userId?.toString()?.let { it } ?: "%"
            val historyJson = spReadString(this, "guide", "searchHistory#${key}")
            if (historyJson.isNotEmpty()) {
                val oldHistoryList = fromJson<List<String>>(historyJson, object : TypeToken<List<String>>() {}.type)
                oldHistoryList.filter { keyword != it }
                        .forEach {
                            if (historyList.size < MAX_HISTORY_COUNT) {
                                historyList.add(it)
                            }
                        }
            }
            spWrite(this, "guide", "searchHistory#${key}", toJson(historyList))
            it.onNext(historyList)
            it.onComplete()
        }.requestSchedulers(), this)
                .subscribe({
                    guideSearchHistoryAdapter.set(it)
                }, {

                })
    }

    // Wraps the input's text watcher in an Observable that emits the full text on every change,
    // including programmatic setText calls from the click handlers; an empty text also makes the
    // history layout visible at once.
    private fun rxSearchEmitter() =
            Observable.create<CharSequence> { emitter ->
                vSearchInput.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (s.isEmpty()) {
                            layHistory.visibility = View.VISIBLE
                        }
                        emitter.onNext(s)
                    }
                })
            }

    // Keeps the follow state in the result list in sync with events of type
    // MAIN_ORANGE_CONCERN_REFRESH; obj must be the user id as a Long and obj2 the new state as a
    // Boolean, otherwise the casts throw.
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        if (event.act == Bus.MAIN_ORANGE_CONCERN_REFRESH && event.obj != null) {
            val userId = event.obj as Long
            val isConcern = event.obj2 as Boolean
            guideAdapter.notifyConcernChanged(userId, isConcern)
        }
    }

    // Shows the hot keyword suggestions as plain text rows and reports the value and position of a
    // tapped row to the listener given by setOnItemClickListener.
    class GuideSearchKeyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var itemClickListener: OnItemClickListener? = null
        private val dataList: MutableList<String> = mutableListOf()

        fun setOnItemClickListener(cb: OnItemClickListener) {
            itemClickListener = cb
        }

        /**
         * Replaces all rows with a copy of the given list and redraws the whole list.
         */
        fun set(sourceList: List<String>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_search_key_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        interface OnItemClickListener {
            fun onItemClick(view: View, value: String, position: Int)
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private val vValue = itemView.findViewById(R.id.vValue) as TextView
            private var pos: Int = 0
            private lateinit var itemValue: String

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Uses the value and position stored by the last refresh call, so the listener gets
             * what this row currently shows; with no listener set, the click does nothing.
             */
            override fun onClick(v: View) {
                if (v == itemView) {
                    itemClickListener?.let {
                        it.onItemClick(v, itemValue, pos)
                    }
                }
            }

            fun refresh(value: String, position: Int) {
                pos = position
                itemValue = value
                vValue.text = itemValue
            }
        }
    }

    // Shows the saved search history with the same row, replace-all and click behaviour as
    // GuideSearchKeyAdapter, but with the history row layout.
    class GuideSearchHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var itemClickListener: OnItemClickListener? = null
        private val dataList: MutableList<String> = mutableListOf()

        fun setOnItemClickListener(cb: OnItemClickListener) {
            itemClickListener = cb
        }

        /**
         * Called with the list read from preferences, the updated list after each search, or an
         * empty list after clearing.
         */
        fun set(sourceList: List<String>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.guide_search_history_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int = dataList.size

        interface OnItemClickListener {
            fun onItemClick(view: View, value: String, position: Int)
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            private val vValue = itemView.findViewById(R.id.vValue) as TextView
            private var pos: Int = 0
            private lateinit var itemValue: String

            init {
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                if (v == itemView) {
                    itemClickListener?.let {
                        it.onItemClick(v, itemValue, pos)
                    }
                }
            }

            /**
             * Must run before any click, since itemValue is lateinit and is only assigned here
             * during binding.
             */
            fun refresh(value: String, position: Int) {
                pos = position
                itemValue = value
                vValue.text = itemValue
            }
        }
    }
}
