/*
 * Lets the user search for a stay by name and hands the chosen StayInfo back to the calling
 * screen, while keeping a per-user list of recent picks. Text typed in the search box goes through
 * rxSearchEmitter, a 700 ms debounce and a remote query, and the results land in
 * SearchStayAddressAdapter. Empty text shows the history panel instead. At start, rxQueryHistory
 * reads the stored JSON history into StayHistoryAdapter. rxSaveOrUpdateHistory rewrites that
 * history and then finishes with a result. Every path that returns a stay puts it as JSON in the
 * "result" extra and echoes the incoming "flag" extra.
 */
package com.android.travelorange.business.search

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.StayInfo
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import jp.wasabeef.recyclerview.animators.FadeInAnimator

/**
 * 民宿搜索地址
 */
class SearchStayAddressActivity : BaseActivity() {

    /**
     * Caps the stored history, counting the newly chosen entry, so at most 10 stays are ever
     * written back.
     */
    private val MAX_HISTORY_COUNT = 10

    /**
     * Text of the most recent search request; responses for any other text are ignored.
     */
    private var latestSearchKey: String? = null

    /**
     * Adapter for remote search results. Tapping a row saves that stay to history and then
     * finishes the screen through rxSaveOrUpdateHistory.
     */
    private val searchAdapter = SearchStayAddressAdapter().apply {
        listener = object : SearchStayAddressAdapter.OnStayAddressClickListener {
            override fun onItemClick(v: View, stayInfo: StayInfo, pos: Int) {
                rxSaveOrUpdateHistory(stayInfo)
            }
        }
    }
    /**
     * Must be assigned in onCreate before rxQueryHistory runs, because that method's consumer
     * writes into this adapter.
     */
    private lateinit var stayHistoryAdapter: StayHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(compatGetColor(R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_stay_address_activity)

        // search
        val recyclerView = findViewById<RecyclerView>(R.id.vSearchResult)
        // Returning false lets the list still handle the same touch for scrolling and row clicks
        // after the keyboard is hidden.
        recyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideSoftKeyboard(recyclerView)
                return false
            }
        }) // 隐藏键盘
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = searchAdapter
        // Each keystroke emits, and debounce passes on only the text that stays unchanged for 700
        // ms. Typing "a", "ab" and "abc" quickly sends a single query for "abc". The subscription
        // ends when the activity is destroyed.
        rxSearchEmitter()
            .debounce(700, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindUntilEvent<CharSequence>(ActivityEvent.DESTROY))
            .subscribe(object : Consumer<CharSequence> {
                override fun accept(key: CharSequence?) {
                    // True for null or empty text: the results are cleared, the history panel
                    // shows again and no request is sent.
                    if (key?.isEmpty() != false) {
                        // Clearing the key makes any request still in flight for earlier text drop
                        // its answer when it arrives.
                        latestSearchKey = null
                        searchAdapter.clear()
                        findViewById<LinearLayout>(R.id.layHistory).visibility = View.VISIBLE
                    } else {
                        // The query is captured per request, so each response is compared with the
                        // text that produced it, not with the current key.
                        val query = key.toString()
                        latestSearchKey = query
                        requester(this@SearchStayAddressActivity).queryHotelList(query, 0, 20)
                            .requestSchedulers()
                            .attach(this@SearchStayAddressActivity)
                            .subscribe(object : SimpleObserver<List<StayInfo>, StayInfo>() {
                                override fun onSuccess(o: List<StayInfo>) {
                                    // If "ab" was sent and then "abc", a late answer for "ab"
                                    // finds latestSearchKey equal to "abc" and is ignored.
                                    if (query != latestSearchKey) return
                                    searchAdapter.set(o)
                                    // When a query returns no stays, the history panel is shown
                                    // again in place of the empty results.
                                    findViewById<LinearLayout>(R.id.layHistory).visibility =
                                        if (o.isEmpty()) View.VISIBLE else View.GONE
                                }

                            }.ui(ReqUi().loading(findViewById<ImageView>(R.id.vSearching))))
                    }
                }
            })

        // history
        val historyRecycler = findViewById<RecyclerView>(R.id.vHistory)
        historyRecycler.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideSoftKeyboard(historyRecycler)
                return false
            }
        }) // 隐藏键盘
        historyRecycler.itemAnimator = FadeInAnimator() // 动画
        historyRecycler.layoutManager = LinearLayoutManager(historyRecycler.context)
        stayHistoryAdapter = StayHistoryAdapter().apply {
            setOnItemClickListener(object : StayHistoryAdapter.OnItemClickListener {
                override fun onItemClick(view: View, stayInfo: StayInfo, position: Int) {
                   // Returns the stored entry directly without re-saving it, so its place in
                   // history does not change.
                   setResultAndFinish(arrayOf("result", "flag"), arrayOf(toJson(stayInfo), intent.getStringExtra("flag")))
                }
            })
        }
        historyRecycler.adapter = stayHistoryAdapter
        // Loads the saved history once, when the screen is created.
        rxQueryHistory()

        // clear history
        findViewById<TextView>(R.id.vHistoryClear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // The storage key is per user. When no user is set, the "%" suffix stands in for
                // the id, and the same fallback is used in every history read and write.
                val userId = App.get().currentUser?.userId?.toString() ?: "%"
                // Writing an empty string makes later reads take the empty branch, which yields an
                // empty history list.
                spWrite(
                    "trip",
                    "stayHistory#" + userId,
                    "" // clear history
                )
                // Clears the visible list at once, without re-reading storage.
                stayHistoryAdapter.set(ArrayList())
            }
        }) // 清除历史记录

        // submit
        findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                // Empty input closes the screen with no result. Otherwise the typed text is saved
                // as a StayInfo that carries only hotelName.
                if (findViewById<EditText>(R.id.vSearchInput).text.isNullOrEmpty()) {
                    finish()
                } else {
                    // save
                    val stay = StayInfo().apply {
                        hotelName = findViewById<EditText>(R.id.vSearchInput).text.toString()
                    }
                    rxSaveOrUpdateHistory(stay)
                }
            }
        })
    }

    /**
     * Wraps the input's text watcher as an Observable. Every change, including deleting back to
     * nothing, emits the full current text, and a null text is sent as "".
     */
    private fun rxSearchEmitter(): Observable<CharSequence> {
        return Observable.create(object : ObservableOnSubscribe<CharSequence> {
            override fun subscribe(emitter: ObservableEmitter<CharSequence>) {
                findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(
                    object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                        }

                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            emitter.onNext(s ?: "")
                        }
                    }
                )
            }
        })
    }

    /**
     * Reads and parses the stored history on the schedulers chosen by requestSchedulers. A parse
     * or read failure reaches the error consumer, which only prints it, so the list stays as it
     * was.
     */
    private fun rxQueryHistory() {
        Observable.create(object : ObservableOnSubscribe<List<StayInfo>> {
            override fun subscribe(emitter: ObservableEmitter<List<StayInfo>>) {
                val userId = App.get().currentUser?.userId?.toString() ?: "%"
                val historyJson = spReadString(
                    "trip",
                    "stayHistory#" + userId
                )
                // A missing or cleared history is stored as an empty string and becomes an empty
                // list, not a parse attempt.
                if (historyJson.isEmpty()) {
                    emitter.onNext(ArrayList())
                } else {
                    emitter.onNext(
                        this@SearchStayAddressActivity.fromJson(
                            historyJson,
                            object : TypeToken<List<StayInfo>>() {}.type
                        )
                    )
                }
                emitter.onComplete()
            }
        })
            .requestSchedulers()
            .attach(this)
            .subscribe(object : Consumer<List<StayInfo>> {
                // The whole adapter is replaced with the stored order, most recent first.
                override fun accept(history: List<StayInfo>) {
                    stayHistoryAdapter.set(history)
                }
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    /**
     * Puts the chosen stay first, then copies older entries in stored order, skipping any equal to
     * it, until the list holds MAX_HISTORY_COUNT. With 10 other stored entries, the new one plus
     * the first 9 are kept and the last stored entry is dropped.
     */
    private fun rxSaveOrUpdateHistory(stayInfo: StayInfo) {
        Observable.create(object : ObservableOnSubscribe<List<StayInfo>> {
            override fun subscribe(emitter: ObservableEmitter<List<StayInfo>>) {
                val resultList = ArrayList<StayInfo>()

                // add result
                resultList.add(0, stayInfo)

                // history
                val userId = App.get().currentUser?.userId?.toString() ?: "%"
                val historyJson = spReadString(
                    "trip",
                    "stayHistory#" + userId
                )
                if (historyJson.isNotEmpty()) {
                    val historyList: List<StayInfo> = this@SearchStayAddressActivity.fromJson(
                        historyJson,
                        object : TypeToken<List<StayInfo>>() {}.type
                    )
                    historyList.forEach {
                        // Two stays count as equal when their JSON forms match. With the list
                        // full, the loop keeps running but adds nothing more.
                        if (resultList.size < MAX_HISTORY_COUNT && toJson(it) != toJson(stayInfo)) {
                            resultList.add(it)
                        }
                    }
                }
                // The new list replaces the old one under the same key, so the chosen stay moves
                // to the front instead of appearing twice.
                spWrite(
                    "trip",
                    "stayHistory#" + userId,
                    this@SearchStayAddressActivity.toJson(resultList)
                )

                // result
                emitter.onNext(resultList)
                emitter.onComplete()
            }
        })
            .requestSchedulers()
            .attach(this)
            .subscribe(object : Consumer<List<StayInfo>> {
                // The emitted list is unused. The screen finishes only after the history write has
                // completed, returning the chosen stay itself.
                override fun accept(history: List<StayInfo>) {
                    setResultAndFinish(arrayOf("result", "flag"), arrayOf(this@SearchStayAddressActivity.toJson(stayInfo), intent.getStringExtra("flag")))
                }
            }, Consumer<Throwable> { it.printStackTrace() })
    }

    /**
     * Shows search results by hotel name and reports taps on a row through listener.
     */
    class SearchStayAddressAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList: ArrayList<StayInfo> = ArrayList()

        interface OnStayAddressClickListener {
            fun onItemClick(v: View, stayInfo: StayInfo, pos: Int)
        }

        var listener: OnStayAddressClickListener? = null

        /**
         * A null list is treated as empty. Either way the old rows are dropped and the whole list
         * redraws.
         */
        fun set(stayInfoList: List<StayInfo>?) {
            dataList.clear()
            if (stayInfoList != null) {
                dataList.addAll(stayInfoList)
            }
            notifyDataSetChanged()
        }

        fun clear() {
            dataList.clear()
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_normal_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Keeps the last bound item and position, so a click reports the row's current data
         * instead of a copy taken at creation.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var pos = 0
            lateinit var si: StayInfo
            var vName: TextView

            init {
                vName = itemView.findViewById<View>(R.id.vName) as TextView
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // 点击事件
                        if (listener != null) {
                            listener!!.onItemClick(v, si, pos)
                        }
                    }
                })
            }

            /**
             * A row whose hotel name is null or empty is hidden, yet it still counts in
             * getItemCount and keeps its position.
             */
            fun refresh(item: StayInfo, position: Int) {
                si = item
                pos = position
                vName.text = item.hotelName

                // 隐藏不存在的选项
                itemView.visibility =
                    if (TextUtils.isEmpty(vName.text)) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Shows stored history entries and forwards row taps to the listener set through
     * setOnItemClickListener.
     */
    class StayHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var itemClickListener: OnItemClickListener? = null
        private val dataList: ArrayList<StayInfo> = java.util.ArrayList()

        interface OnItemClickListener {
            fun onItemClick(view: View, stayInfo: StayInfo, position: Int)
        }

        fun setOnItemClickListener(cb: OnItemClickListener) {
            itemClickListener = cb
        }

        /**
         * Copies the given list, so later changes to the caller's list do not affect the rows
         * shown.
         */
        fun set(sourceList: List<StayInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.guide_search_history_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * The holder is its own click listener, registered on the whole row in init.
         */
        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
            private val vValue: TextView
            private var pos = 0
            private lateinit var si: StayInfo
            override fun onClick(v: View) {
                // Only taps on the row view itself are forwarded, and only when a listener has
                // been set.
                if (v === itemView && itemClickListener != null) {
                    itemClickListener!!.onItemClick(v, si, pos)
                }
            }

            fun refresh(stayInfo: StayInfo, position: Int) {
                pos = position
                si = stayInfo
                vValue.text = si.hotelName
            }

            init {
                vValue = itemView.findViewById<View>(R.id.vValue) as TextView
                itemView.setOnClickListener(this)
            }
        }
    }

}
