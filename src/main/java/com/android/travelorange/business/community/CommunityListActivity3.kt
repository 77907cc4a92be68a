/*
 * Shows a pull-to-refresh picker of communities to choose from when publishing an article, and
 * returns the chosen community to the caller. It reuses the community_list_activity2 layout. One
 * request fills the adapter's dataList, and the adapter always reports a single row that lays out
 * every community as a tag in one TagFlowLayout. Tapping a tag sets the result under the key
 * "communityInfo" as JSON and finishes the activity.
 */
package com.android.travelorange.business.community

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.initialAdapter
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.TagFlowLayout

import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import kotlinx.android.synthetic.main.community_list_activity2.*

/**
 * description: 文章发布时待选列表
 */
class CommunityListActivity3 : BaseActivity() {

    private val communityListAdapter2 = CommunityListAdapter2()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_list_activity2)

        vRecycler.initialAdapter(listOf(communityListAdapter2))
        // Starts hidden; the request below attaches fadeIn(layRefresh) to its ReqUi, alongside
        // pull(layRefresh).
        layRefresh.visibility = View.INVISIBLE
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?,
                                           header: View?): Boolean
                    = PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)

            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // A refresh simply reissues the request, because set replaces dataList rather than
                // adding to it.
                queryCommunityForArticleCreate()
            }
        })
        queryCommunityForArticleCreate()
    }

    private fun queryCommunityForArticleCreate() {
        requester().queryCommunityForArticleCreate()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommunityInfo, CommunityInfo>() {
                    override fun onSuccess(o: CommunityInfo) {
                        // Throws if the response carries a null communityList.
                        communityListAdapter2.set(o.communityList!!)
                    }
                }.ui(ReqUi().pull(layRefresh).fadeIn(layRefresh)))
    }

    inner class CommunityListAdapter2 :
            DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One helper is kept and returned from every onCreateLayoutHelper call.
         */
        private val layoutHelper = LinearLayoutHelper()
        val dataList = arrayListOf<CommunityInfo>()

        fun set(sourceList: List<CommunityInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<CommunityInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper
                = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.community_list_content3, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        /**
         * Always one row, even when dataList is empty; that row then binds a tag adapter with no
         * tags.
         */
        override fun getItemCount(): Int
                = 1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val layCommunity: TagFlowLayout = itemView.findViewById(R.id.layCommunity)

            fun refresh() {
                // Hands dataList itself to the tag adapter rather than a copy, and each bind
                // replaces the tag adapter.
                layCommunity.adapter = CommunityTagAdapter(dataList, object : CommunityTagAdapter.OnCommunityClickListener {
                    override fun onCommunityClick(s: CommunityInfo) {
                        // Qualified with the activity so setResultAndFinish runs on
                        // CommunityListActivity3; the caller receives the chosen community as JSON
                        // under "communityInfo".
                        this@CommunityListActivity3.setResultAndFinish(arrayOf("communityInfo"), arrayOf(toJson(s)))
                    }
                })
            }
        }
    }
}
