/*
 * Shows a pull-to-refresh list of community groups: first a group of the communities the user
 * follows, then the category groups. queryCommunityList starts two independent requests, and each
 * stores its result in allList or concernList and then calls notifyUiChanged. That method draws
 * nothing until both fields are non-null, so the two responses may arrive in either order. A
 * refresh clears both fields before querying again. The adapter shows one row per group, each row
 * lays out that group's communities as tags, and tapping a tag opens a screen chosen by the
 * community's type.
 */
package com.android.travelorange.business.community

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
import com.android.travelorange.animDelay
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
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
 * description: 分类列表
 */
class CommunityListActivity2 : BaseActivity() {

    // Null means the category groups have not arrived yet for the current load.
    private var allList: List<CommunityInfo>? = null
    // Null means the followed communities have not arrived yet for the current load.
    private var concernList: List<CommunityInfo>? = null
    private val communityListAdapter2 = CommunityListAdapter2()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_list_activity2)

        vRecycler.initialAdapter(listOf(communityListAdapter2))
        // The list starts hidden, and notifyUiChanged later applies the fade_in animation to it
        // once both lists exist.
        layRefresh.visibility = View.INVISIBLE
        PtrHeaderHelper.initDefault(layRefresh.context, layRefresh)
        layRefresh.setPtrHandler(object : PtrHandler {
            // Checks vRecycler rather than the passed content view, so a pull starts a refresh
            // only when the list can't scroll further up.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?,
                                           header: View?): Boolean
                    = PtrDefaultHandler.checkContentCanBePulledDown(frame, vRecycler, header)

            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                // Both fields are reset so the gate in notifyUiChanged waits for two fresh
                // responses instead of redrawing with one old list and one new one.
                allList = null
                concernList = null
                queryCommunityList()
            }
        })
        queryCommunityList()
    }

    /**
     * 获取分类列表和关注列表
     */
    private fun queryCommunityList() {
        // Only this request is given ReqUi().pull(layRefresh); the followed-list request below has
        // no UI binding.
        requester().queryHomeSecondFindList()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommunityInfo, CommunityInfo>() {
                    override fun onSuccess(o: CommunityInfo) {
                        allList = o.typeCommunityList
                        notifyUiChanged()
                    }
                }.ui(ReqUi().pull(layRefresh)))
        requester().queryHomeFindFocusList(0, Int.MAX_VALUE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommunityInfo, CommunityInfo>() {
                    override fun onSuccess(o: CommunityInfo) {
                        concernList = o.communityList
                        notifyUiChanged()
                    }
                })
    }

    /**
     * UI刷新时机统一管理
     */
    private fun notifyUiChanged() {
        // Example: if the followed list arrives first, allList is still null and nothing happens;
        // when the categories arrive, both are set and the rows are built once.
        if (allList != null && concernList != null) {
            layRefresh.animDelay(R.anim.fade_in, 0)

            // A synthetic group holding a copy of concernList is built so the followed communities
            // render like any other group.
            var concern = CommunityInfo()
            concern.title = "我关注的"
            concern.communityList = arrayListOf()
            concern.communityList!!.addAll(concernList!!)

            // With 3 followed communities and 5 category groups, this gives 6 rows, with the
            // followed group at position 0.
            val displayList = arrayListOf(concern).apply { addAll(allList!!) }
            // set replaces every row and calls notifyDataSetChanged, so a refresh never appends to
            // the old rows.
            communityListAdapter2.set(displayList)
        }
    }

    inner class CommunityListAdapter2 :
            DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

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
                = LinearLayoutHelper()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.community_list_content2, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int
                = dataList.count()

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val layCommunity: TagFlowLayout = itemView.findViewById(R.id.layCommunity)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private var pos: Int = -1
            private lateinit var hfi: CommunityInfo

            fun refresh(homeFindInfo: CommunityInfo, position: Int) {
                hfi = homeFindInfo
                pos = position

                vTitle.text = hfi.title
                // Each bind gives the tag layout a new adapter over a copy of the group's
                // communities; a group whose communityList is null throws here.
                layCommunity.adapter = CommunityTagAdapter(arrayListOf<CommunityInfo>().apply {
                    addAll(homeFindInfo.communityList!!)
                }, object : CommunityTagAdapter.OnCommunityClickListener {
                    override fun onCommunityClick(s: CommunityInfo) {
                        // Type 1 passes the whole community as JSON, type 2 passes only its id as
                        // a string, and any other type does nothing.
                        when (s.type) {
                            1 -> startActivity(CommunityThemeListActivity::class.java,
                                    mapOf("communityInfo" to toJson(s)))
                            2 -> startActivity(CommunityPostListActivity::class.java,
                                    mapOf("communityInfoId" to "${s.id}"))
                        }
                    }
                })
            }
        }
    }
}
