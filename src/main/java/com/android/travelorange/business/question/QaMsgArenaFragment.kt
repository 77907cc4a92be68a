/*
 * Shows a pull-to-refresh list of arena messages, loaded in pages of Candy.FETCH_SIZE. A
 * pull-down, a scroll to the bottom, and a bus event for a pager slide to page 1 all start a load.
 * Each of them first sets the shared currentIndex and fetchOver fields, then calls
 * queryQuestionMsgArenaList. That method keeps the offset it sent and, on success, replaces or
 * extends the inner adapter's rows, then updates the empty view and the load-more footer. Tapping
 * a row opens the arena detail screen for that message.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseFragment
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.QuestionMsgArenaInfo
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.refresh_list_layout.*

class QaMsgArenaFragment : BaseFragment() {

    // Holds the message rows. It is passed to initialAdapter before loadMoreAdapter, so the footer
    // always comes after the last row.
    private val questionMsgSysAdapter = QuestionMsgSysAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    override fun onCreateView(inflater: LayoutInflater, convertView: ViewGroup?, savedInstanceState: Bundle?): View {
        // Needs a non-null container, or the !! throws. The view is inflated with attachToRoot
        // false because the fragment attaches the returned view itself.
        return LayoutInflater.from(convertView!!.context).inflate(R.layout.refresh_list_layout, convertView, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        layEmpty.setBackgroundColor(compatGetColor(R.color.blue_47A2FB))
        vRecycler.initialAdapter(listOf(questionMsgSysAdapter, loadMoreAdapter))
        // load the next page when the list is scrolled to its end
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver.not()) {
                // The next offset is the number of rows already shown. With two full pages loaded,
                // it is twice FETCH_SIZE.
                currentIndex = questionMsgSysAdapter.itemCount
                queryQuestionMsgArenaList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // A refresh restarts at offset 0 and clears fetchOver, so scroll loading works again
            // after the list had ended.
            currentIndex = 0
            fetchOver = false
            queryQuestionMsgArenaList()
        }, vRecycler)
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        when (event.act) {
            Bus.QUESTION_MESSAGE_PAGER_SLIDE -> {
                // Only a slide to page 1 triggers a load, and it restarts from the first page.
                if (event.obj == 1) {
                    logd("QaMsgArenaFragment QUESTION_MESSAGE_REQUEST queryQuestionMsgArenaList ")
                    currentIndex = 0
                    fetchOver = false
                    queryQuestionMsgArenaList()
                }
            }
        }
    }

    // Offset for the next request. All three triggers set it before calling
    // queryQuestionMsgArenaList.
    private var currentIndex = 0
    // Set once a short page arrives. It then blocks scroll-triggered loads until a refresh or
    // page-1 slide clears it.
    private var fetchOver = false

    private fun queryQuestionMsgArenaList() {
        // Kept in a local so each response is checked against the offset it asked for, even if
        // currentIndex has moved since.
        val requestIndex = currentIndex
        requester()
                .queryQuestionMsgArenaList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<QuestionMsgArenaInfo>, QuestionMsgArenaInfo>() {
                    override fun onSuccess(o: List<QuestionMsgArenaInfo>) {
                        // A page that no longer starts at the end of the list (asked twice, or
                        // asked before a refresh) is dropped. An offset of 0 comes from a refresh,
                        // so the list is replaced rather than appended to.
                        if (requestIndex != 0 && requestIndex != questionMsgSysAdapter.itemCount) return
                        // For example, with 20 rows shown, a response for offset 20 is appended
                        // and one for offset 0 replaces the list.
                        if (requestIndex == 0)
                            questionMsgSysAdapter.set(o)
                        else
                            questionMsgSysAdapter.add(o)

                        // The empty view shows only when no rows are left after the update.
                        layEmpty.visibility = if (questionMsgSysAdapter.itemCount < 1) View.VISIBLE else View.GONE

                        // The footer appears only once at least one full page of rows is shown, so
                        // a short first list has no footer.
                        loadMoreAdapter.contentVisibility(
                                if (questionMsgSysAdapter.itemCount >= Candy.FETCH_SIZE) View.VISIBLE else View.GONE,
                                convertDpToPx(12F), null, -1)

                        // A page smaller than FETCH_SIZE, including an empty one, means the server
                        // has no more rows.
                        if (o.size < Candy.FETCH_SIZE) {
                            fetchOver = true
                            loadMoreAdapter.refresh(false)
                        }

                        // Posted after every accepted page, whether it replaced or extended the
                        // list.
                        postEvent(Bus.QUESTION_READ_PUSH_MESSAGE, "arena")
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // An inner class, so its view holders can start activities through the enclosing fragment.
    inner class QuestionMsgSysAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<QuestionMsgArenaInfo>()

        fun set(sourceList: List<QuestionMsgArenaInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<QuestionMsgArenaInfo>) {
            dataList.addAll(sourceList)
            // The inserted range starts at the old size. With 20 rows and 10 new ones, it starts
            // at 30 - 10 = 20 and covers 10 items.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_msg_arena_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val layContent = itemView.findViewById<View>(R.id.layContent)
            private val vTime = itemView.findViewById<TextView>(R.id.vTime)
            private val vContent = itemView.findViewById<TextView>(R.id.vContent)
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)

            init {
                // open the arena detail page for the clicked message
                layContent.setOnClickListener {
                    // Reads qai when tapped, not when created, so a recycled holder opens the item
                    // it currently shows. Rows without an arenaObj do nothing.
                    val arena = qai.arenaObj
                    if (arena != null) {
                        this@QaMsgArenaFragment.startActivity(QaArenaDetailActivity::class.java,
                                mapOf("arenaInfo" to arena.toJson(qai.arenaObj)))
                    }
                }
            }

            /**
             * Set by refresh on every bind, which runs before the row can be tapped.
             */
            lateinit var qai: QuestionMsgArenaInfo

            var pos: Int = -1

            fun refresh(questionMsgArenaInfo: QuestionMsgArenaInfo, position: Int) {
                qai = questionMsgArenaInfo
                pos = position
                vTime.text = qai.createTime.secondsDayTimeInfo("comments")
                vContent.text = qai.info()
                // Types 4 and 5 show the message's avatar cropped to a circle. Every other type
                // shows the app logo.
                if (qai.type == 4 || qai.type == 5) {
                    qai.avatar().asImageInto(vCover, GlideOptions.Circle)
                } else {
                    vCover.setImageResource(R.mipmap.app_logo_t)
                }
            }
        }
    }

}
