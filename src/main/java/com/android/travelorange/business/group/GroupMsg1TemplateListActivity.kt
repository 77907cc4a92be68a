/*
 * Lists text templates of one content type page by page and hands one back to the caller. Paging
 * uses the same shared currentIndex and fetchOver as the notice list: offset 0 on open or
 * pull-to-refresh replaces the list, and reaching the bottom appends the page that starts at the
 * current item count. Tapping a row opens the template edit screen for a result, passing the
 * template as JSON, and an OK answer from it is passed straight back as this activity's result
 * before it finishes.
 */
package com.android.travelorange.business.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.MsgContentTxtTemplateInfo
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_msg_1_template_list_activity.*

/**
 * 行程通知 / 安全提醒的文字模板；选中的模板填好参数后作为结果返回
 */
class GroupMsg1TemplateListActivity : BaseActivity() {

    private val templateAdapter = TemplateAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    private var currentIndex = 0
    private var fetchOver = false
    private var contentType: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_msg_1_template_list_activity)
        // The contentType extra must hold a decimal integer string, or toInt throws.
        contentType = intent.getStringExtra("contentType").toInt()

        vRecycler.initialAdapter(listOf(templateAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (fetchOver) return@Runnable
            // Next offset equals the rows already shown, so with 15 rows loaded the request starts
            // at 15.
            currentIndex = templateAdapter.itemCount
            requestQueryMsgContentTemplateList()
        })
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryMsgContentTemplateList()
        }, vRecycler)
        requestQueryMsgContentTemplateList()
    }

    private fun requestQueryMsgContentTemplateList() {
        // Passes true only for a first-page load.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryMsgContentTemplateList(currentIndex, Candy.FETCH_SIZE, contentType)
                .requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<List<MsgContentTxtTemplateInfo>, MsgContentTxtTemplateInfo>() {
                    override fun onSuccess(o: List<MsgContentTxtTemplateInfo>) {
                        // Offset 0 replaces the adapter's list; any other offset appends.
                        if (currentIndex == 0)
                            templateAdapter.set(o)
                        else templateAdapter.add(o)
                        layEmpty.visibility = if (templateAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The returned flag stops further bottom-scroll requests until a pull
                        // resets it.
                        fetchOver = loadMoreAdapter.hideRefreshing(templateAdapter.itemCount, o.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the edit screen's request code together with RESULT_OK finishes this screen; a
        // cancel leaves the list open for another choice.
        if (requestCode == RequestCode.TEMPLATE_VALUE && resultCode == Activity.RESULT_OK) {
            // A null Intent or a missing result extra is returned as an empty string under the
            // same key.
            setResultAndFinish(arrayOf("result"), arrayOf(data?.getStringExtra("result") ?: ""))
        }
    }

    class TemplateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<MsgContentTxtTemplateInfo>()

        fun set(sourceList: List<MsgContentTxtTemplateInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<MsgContentTxtTemplateInfo>) {
            dataList.addAll(sourceList)
            // Start is the size before appending, so 8 old rows plus 5 new gives positions 8 to
            // 12.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_msg_1_template_list_content, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount(): Int = dataList.size

        /**
         * Nested rather than inner, since the row needs no adapter state.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vValue = itemView.findViewById<TextView>(R.id.vValue)
            private lateinit var mti: MsgContentTxtTemplateInfo

            init {
                itemView.setOnClickListener {
                    // TEMPLATE_VALUE is the request code that onActivityResult above looks for.
                    itemView.startActivityForResult(GroupMsg1CreateTemplateEditActivity::class.java,
                            RequestCode.TEMPLATE_VALUE, arrayOf("msgContentTxtTemplateInfo"), arrayOf(itemView.toJson(mti)))
                }
            }

            fun refresh(msgContentTxtTemplateInfo: MsgContentTxtTemplateInfo) {
                // Kept for the click handler, which serialises the item bound last.
                mti = msgContentTxtTemplateInfo
                vValue.text = mti.content
            }
        }
    }
}
