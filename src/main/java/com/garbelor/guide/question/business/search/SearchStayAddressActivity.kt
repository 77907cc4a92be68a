/*
 * An activity for choosing a place to stay. The user either types a query, which is sent to a
 * hotel lookup after a pause, or taps an entry from a locally stored history. Keystrokes from
 * rxSearchEmitter pass through a debounced stream that fills searchAdapter or shows the history
 * panel. Picking a search result or pressing submit goes through rxSaveOrUpdateHistory, which
 * moves the choice to the front of the stored history and then returns it to the caller with
 * setResultAndFinish. History is stored under the "trip" group with a key of "stayHistory#" plus
 * the user id, or "%" when there is no current user, and three places build that same key.
 */
package com.garbelor.guide.question.business.search

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.StayInfo
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.hideSoftKeyboard
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.spReadString
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.toJson
import com.trello.rxlifecycle2.android.ActivityEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import java.util.concurrent.TimeUnit

class SearchStayAddressActivity : BaseActivity() {

    /**
     * Created in onCreate before rxQueryHistory runs, because that method's subscriber calls set
     * on it.
     */
    private lateinit var stayHistoryAdapter: StayHistoryAdapter

    private val searchAdapter = SearchStayAddressAdapter()

    /**
     * Caps the stored history, counting the newly chosen entry, when rxSaveOrUpdateHistory
     * rebuilds the list.
     */
    private val MAX_HISTORY_COUNT = 10

    init {

        // Tapping a search result saves it to history first, and the activity finishes only after
        // that save has been emitted.
        searchAdapter.listener = object : SearchStayAddressAdapter.OnStayAddressClickListener {
            override fun onItemClick(v: View, stayInfo: StayInfo, pos: Int) {
                rxSaveOrUpdateHistory(stayInfo)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_stay_address_activity)
        val searchResult = findViewById<RecyclerView>(R.id.vSearchResult)
        // Returning false lets the touch still reach the list for scrolling; the listener only
        // hides the keyboard.
        searchResult.setOnTouchListener { view, motionEvent ->
            hideSoftKeyboard(searchResult)
            false
        }

        searchResult.layoutManager = LinearLayoutManager(searchResult.context)
        searchResult.adapter = searchAdapter

        // Each keystroke restarts the 700 ms timer, so quickly typing "a", "ab", "abc" sends one
        // query for "abc". Debounce delivers on a background scheduler, so observeOn is needed
        // before views are touched. The binding stops delivery once the activity is destroyed.
        rxSearchEmitter().debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this@SearchStayAddressActivity.bindUntilEvent<CharSequence>(ActivityEvent.DESTROY))
                .subscribe { cs ->
                    if (cs.isNullOrEmpty()) {
                        // Clearing the input removes old results and brings the history panel
                        // back.
                        searchAdapter.clear()
                        findViewById<LinearLayout>(R.id.layHistory).visibility = View.VISIBLE
                    } else {
                        val rspo = object : SimpleObserver<List<StayInfo>>() {
                            override fun onSuccess(o: List<StayInfo>) {
                                searchAdapter.set(o)
                                val layHistory = findViewById<LinearLayout>(R.id.layHistory)
                                // The history panel stays visible when a query returns no matches,
                                // and hides when there are results.
                                layHistory.visibility = if (o.isEmpty()) View.VISIBLE else View.GONE
                            }
                        }
                        // The raw input text is sent unchanged as the query.
                        ApiServiceImpl.get().queryHotelList(
                                this@SearchStayAddressActivity,
                                cs.toString(),
                                rspo.loading(findViewById<ImageView>(R.id.vSearching))
                        )
                    }
                }

        //region history
        val vHistory = findViewById<RecyclerView>(R.id.vHistory)

        vHistory.setOnTouchListener { view, motionEvent ->
            hideSoftKeyboard(vHistory)
            false
        }

        vHistory.itemAnimator = FadeInAnimator()
        vHistory.layoutManager = LinearLayoutManager(vHistory.context)
        stayHistoryAdapter = StayHistoryAdapter()
        stayHistoryAdapter.setOnItemClickListener(object : StayHistoryAdapter.OnItemClickListener {
            override fun onItemClick(view: View, stayInfo: StayInfo, position: Int) {
                // A history tap returns the stored entry as JSON and passes the caller's "flag"
                // extra back unchanged. It does not reorder the stored history.
                setResultAndFinish(this@SearchStayAddressActivity,
                        arrayOf("result", "flag"),
                        arrayOf(toJson(stayInfo), intent.getStringExtra("flag"))
                )
            }
        })
        vHistory.adapter = stayHistoryAdapter
        // Loads the stored history on the io scheduler and shows it on the main thread.
        rxQueryHistory()
        findViewById<TextView>(R.id.vHistoryClear).setOnClickListener {
            val currentUser = App.get().getCurrentUser()
            // Must match the key that rxQueryHistory and rxSaveOrUpdateHistory build. Writing an
            // empty string makes later reads take their empty-list branch.
            val userId = currentUser?.userId?.toString() ?: "%"
            spWrite("trip", "stayHistory#" + userId, "")

            // Updates the shown list at once, without re-reading storage.
            stayHistoryAdapter.set(ArrayList())
        }
        //endregion
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // An empty input finishes without setting a result. Otherwise the typed text becomes a
            // StayInfo with only hotelName set, which is saved and returned like a search result.
            if (findViewById<EditText>(R.id.vSearchInput).text.isNullOrEmpty()) {
                finish()
            } else {
                val stayInfo = StayInfo()
                stayInfo.hotelName = findViewById<EditText>(R.id.vSearchInput).text.toString()
                rxSaveOrUpdateHistory(stayInfo)
            }
        }
    }


    /**
     * Emits the input's text on every change. The watcher stays attached, but after the subscriber
     * is disposed the emitter ignores further onNext calls.
     */
    private fun rxSearchEmitter(): Observable<CharSequence> {
        return Observable.create({ emitter ->
            findViewById<EditText>(R.id.vSearchInput)
                    .addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            // Fires on deletions too, so erasing the whole input emits an empty
                            // sequence, which the subscriber treats as a reset.
                            emitter.onNext(s)
                        }

                        override fun afterTextChanged(s: Editable) {
                        }
                    })
        })
    }

    /**
     * Parses the stored JSON list for the current user key. A missing or empty stored string
     * yields an empty list instead of a parse.
     */
    private fun rxQueryHistory() {
        Observable.create<List<StayInfo>> { e ->
            val currentUser = App.get().getCurrentUser()
            val userId = currentUser?.userId?.toString() ?: "%"
            val historyTemp = spReadString("trip", "stayHistory#" + userId)
            if (historyTemp.isNotEmpty()) {
                e.onNext(fromJson<List<StayInfo>>(historyTemp, object : TypeToken<List<StayInfo>>() {}.type))
            } else {
                e.onNext(ArrayList())
            }
            e.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this@SearchStayAddressActivity
                        .bindUntilEvent<List<StayInfo>>(ActivityEvent.DESTROY))
                .subscribe { stayInfoList -> stayHistoryAdapter.set(stayInfoList) }
    }


    /**
     * Rebuilds the history with the chosen entry first, then older entries in their stored order.
     * Older entries are skipped if they equal the choice or if the list is already full. For
     * example, stored [A, B, C] with B chosen gives [B, A, C]. With ten stored entries and a new
     * X, the result is X plus the first nine, so the oldest drops off.
     */
    private fun rxSaveOrUpdateHistory(stayInfo: StayInfo) {

        Observable.create<List<StayInfo>> { e ->
            val historyList = ArrayList<StayInfo>()
            // The chosen entry goes first, so the stored history is newest-first. Older entries
            // are appended after it, skipping any that match it.
            historyList.add(0, stayInfo)
            val currentUser = App.get().getCurrentUser()
            val userId = currentUser?.userId?.toString() ?: "%"
            val historyTemp = spReadString("trip", "stayHistory#" + userId)
            if (historyTemp.isNotEmpty()) {
                val sourceList = fromJson<List<StayInfo>>(historyTemp, object : TypeToken<List<StayInfo>>() {}.type)
                for (next in sourceList) {
                    // Entries are compared by their JSON form, so any two with identical fields
                    // count as duplicates. The size check keeps the total at MAX_HISTORY_COUNT.
                    if (historyList.size < MAX_HISTORY_COUNT && toJson(next) != toJson(stayInfo)) {
                        historyList.add(next)
                    }
                }
            }
            // The write happens on the io scheduler, before the subscriber finishes the activity.
            spWrite("trip", "stayHistory#" + userId, toJson(historyList))

            e.onNext(historyList)
            e.onComplete()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this@SearchStayAddressActivity.bindUntilEvent<List<StayInfo>>(ActivityEvent.DESTROY))
                .subscribe { stayInfos ->
                    setResultAndFinish(this@SearchStayAddressActivity,
                            arrayOf("result", "flag"),
                            arrayOf(toJson(stayInfo), intent.getStringExtra("flag"))
                    )
                }
    }

    //region adapter
    class SearchStayAddressAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<StayInfo>()
        var listener: OnStayAddressClickListener? = null

        /**
         * A null list is treated as empty; either way the previous rows are replaced.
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
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_normal_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            // The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Set in refresh. A click before the first bind would read it uninitialised.
             */
            lateinit var si: StayInfo
            var pos: Int = 0
            var vName: TextView

            init {
                vName = itemView.findViewById(R.id.vName)
                // si and pos are read at click time, so a recycled holder reports the item it was
                // last bound to.
                itemView.setOnClickListener { v -> listener?.onItemClick(v, si, pos) }
            }

            fun refresh(item: StayInfo, position: Int) {
                si = item
                pos = position
                vName.text = item.hotelName
                // Rows with an empty hotelName are hidden but still count toward getItemCount.
                itemView.visibility = if (TextUtils.isEmpty(vName.text)) View.GONE else View.VISIBLE
            }


        }

        interface OnStayAddressClickListener {
            fun onItemClick(v: View, stayInfo: StayInfo, pos: Int)
        }

    }
    //endregion

    //region history adapter
    class StayHistoryAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<StayInfo>()
        private var itemClickListener: OnItemClickListener? = null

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
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.guide_search_history_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            private var pos: Int = 0
            private lateinit var si: StayInfo
            private var vValue: TextView

            init {
                vValue = itemView.findViewById(R.id.vValue)
                itemView.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // Only clicks on the row view itself are forwarded, and only when a listener is
                // set.
                if (v === itemView && itemClickListener != null) {
                    itemClickListener!!.onItemClick(v, si, pos)
                }
            }

            fun refresh(stayInfo: StayInfo, position: Int) {
                // The position is captured at bind time and is not refreshed if rows move without
                // a rebind.
                this.pos = position
                si = stayInfo
                vValue.text = si.hotelName
            }
        }

        interface OnItemClickListener {
            fun onItemClick(view: View, stayInfo: StayInfo, position: Int)
        }

    }
    //endregion
}
