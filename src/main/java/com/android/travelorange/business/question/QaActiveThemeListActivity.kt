/*
 * A paged list of question activities, driven by a QaPagedAdapter. The adapter is attached to the
 * decor view together with a Runnable that loads the page at currentIndex, Candy.FETCH_SIZE items
 * at a time. Results are shown at that same index, and the pull-refresh layout shows progress
 * while a request runs. A bus event keeps each row's booking flag in step with the other screen.
 * Tapping a row opens QaActiveThemeActivity with the activity id.
 */
package com.android.travelorange.business.question

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.QuestionActiveInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R

/**
 * 主题活动列表（type 2）；QaActiveDailyListActivity 以 type 1 列出每日活动。A row opens the
 * activity's detail screen.
 */
open class QaActiveThemeListActivity : BaseActivity() {

    /**
     * onCreate reads this through the override, so a subclass changes the list by overriding this
     * value alone. Any value other than 1 gets the theme titles.
     */
    protected open val type = 2

    private val activeAdapter = ActiveAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only type 1 gets the daily page name; every other type is logged under the theme name.
        analyticsPageName = if (type == 1) "每日活动列表界面" else "主题活动列表界面"
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qa_list_activity)
        layTitle?.title(if (type == 1) "每日活动" else "主题活动")
        // The Runnable runs for each page load the adapter asks for, including refreshes.
        activeAdapter.attach(window.decorView, Runnable {
            // Read once, so show receives the same index that the request used.
            val index = activeAdapter.currentIndex
            requester().queryQuestionActiveList(index, Candy.FETCH_SIZE, type)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<QuestionActiveInfo, QuestionActiveInfo>() {
                        override fun onSuccess(entity: QuestionActiveInfo) {
                            activeAdapter.show(entity.activityList, index)
                        }
                    }.ui(ReqUi().pull(activeAdapter.layRefresh)))
        })
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only this event is handled here; every other event goes to the base class alone.
        if (event.act == Bus.QUESTION_ACTIVE_BOOK_STATE_CHANGED) {
            // A booking made on the detail screen is copied onto the matching row.
            val qai = event.obj as QuestionActiveInfo
            // Every row whose id matches is updated and redrawn, not just the first one.
            activeAdapter.dataList.forEachIndexed { pos, it ->
                if (it.id == qai.id) {
                    it.isBespeak = qai.isBespeak
                    activeAdapter.notifyItemChanged(pos)
                }
            }
        }
    }

    inner class ActiveAdapter : QaPagedAdapter<QuestionActiveInfo>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_active_list_content, parent, false))

        /**
         * onCreateViewHolder only creates ViewHolder, so this cast holds.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = (holder as ViewHolder).refresh(dataList[position])

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vName: TextView = itemView.findViewById(R.id.vName)
            private val vJoinNum: TextView = itemView.findViewById(R.id.vJoinNum)
            private val vBook: TextView = itemView.findViewById(R.id.vBook)
            // refresh sets this, and the click listener reads it when tapped, so a recycled holder
            // opens the row it currently shows.
            lateinit var qai: QuestionActiveInfo

            init {
                itemView.setOnClickListener {
                    // The id is passed as a string extra.
                    startActivity(QaActiveThemeActivity::class.java, mapOf("questionActivityId" to qai.id.toString()))
                }
            }

            fun refresh(qai: QuestionActiveInfo) {
                this.qai = qai
                qai.image.asImageInto(vCover)
                vName.text = qai.name
                vJoinNum.text = "${qai.partakeNum}人已参加"
                // An isBespeak of 0 hides the badge; any other value shows it.
                vBook.visibility = if (qai.isBespeak == 0) View.GONE else View.VISIBLE
            }
        }
    }
}
