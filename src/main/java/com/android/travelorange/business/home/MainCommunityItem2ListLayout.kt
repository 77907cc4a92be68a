/*
 * Shows community posts in a vlayout list with a load-more footer, paging by offset.
 * requestCommunityHomeList fetches a page starting at currentIndex with the given keyword.
 * Scrolling to the bottom calls it again with the remembered keyword, using the current row count
 * as the offset. The loadingMore flag keeps scrolling from starting a second page while one is in
 * flight, and fetchOver, taken from the footer after each page, stops further scroll loads. Each
 * response replaces the rows when the offset is 0 and appends them otherwise, then updates the
 * post count and the empty view.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.business.community.CommunityPostActivity
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.main_community_page_item_list.view.*

/**
 * 社区列表: the community posts (type 2) of the community tab; a row opens the post.
 */
class MainCommunityItem2ListLayout(context: Context) : FrameLayout(context), MainCommunityPageLayout.ScrollableViewProvider {

    internal class CommunityItem2ListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        val dataList = ArrayList<ContentInfo>()

        fun set(sourceList: List<ContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Appended rows start at the old size. For example, 20 rows plus a page of 20 notifies
         * positions 20..39 only.
         */
        fun add(sourceList: List<ContentInfo>) {
            val startIndex = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(startIndex, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = LinearLayoutHelper()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_community_item1_list_content, parent, false))

        override fun getItemCount() = dataList.size

        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Bound in refresh before the row can be tapped, so the click opens the post currently
             * shown.
             */
            private lateinit var ci: ContentInfo
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vFrom = itemView.findViewById<TextView>(R.id.vFrom)
            private val vSeeCount = itemView.findViewById<TextView>(R.id.vSeeCount)
            private val vCommentsCount = itemView.findViewById<TextView>(R.id.vCommentsCount)

            init {
                itemView.setOnClickListener {
                    // The post is opened by its themeId, passed as a string.
                    itemView.startActivity(CommunityPostActivity::class.java, mapOf("themeId" to ci.themeId.toString()))
                }
            }

            fun refresh(contentInfo: ContentInfo) {
                ci = contentInfo
                ci.image.asImageInto(vCover)
                vTitle.text = ci.title
                vSeeCount.text = ci.seeNum.toString()
                vCommentsCount.text = ci.commentNum.toString()
                vFrom.text = "来自社区 #${ci.communityObj?.title}#"
            }
        }
    }

    // Sent as the type filter of every list request.
    val type = 2
    // Remembered so load-more pages use the same search as the first page.
    private var lastKeyword = ""
    private val communityItem2ListAdapter = CommunityItem2ListAdapter()
    // Offset of the page being requested: 0 for a fresh list, otherwise the number of rows already
    // shown.
    private var currentIndex = 0
    private val loadMoreAdapter = LoadMoreAdapter()
    // Set from the footer after each page; while it is true, scrolling to the bottom requests
    // nothing.
    private var fetchOver = false
    // True from a scroll-triggered request until its response or error arrives.
    private var loadingMore = false

    init {
        LayoutInflater.from(context).inflate(R.layout.main_community_page_item_list, this)
        // This list has no sort control, so the view is hidden.
        vSort.visibility = View.GONE
        vRecycler.initialAdapter(listOf(communityItem2ListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            // Skips the scroll load when all pages are in or a page is still loading. Otherwise
            // the next offset is the current row count; for example, 40 rows loads from offset 40.
            if (!fetchOver && !loadingMore) {
                loadingMore = true
                currentIndex = communityItem2ListAdapter.itemCount
                requestCommunityHomeList(false, lastKeyword)
            }
        })
    }

    override fun getScrollableView(): View = vRecycler

    fun requestCommunityHomeList(reInitial: Boolean, keyword: String) {
        // A fresh load starts from offset 0 and drops the in-flight flag, so scroll loading can
        // work again afterwards.
        if (reInitial) { currentIndex = 0; loadingMore = false }
        lastKeyword = keyword
        // The footer is told whether this is the first page (offset 0) or a later one.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().communityHomeList(currentIndex, Candy.FETCH_SIZE, lastKeyword, type, 1)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(entity: ContentInfo) {
                        loadingMore = false
                        val list = entity.contentList
                        // currentIndex is read when the response arrives: 0 replaces the rows and
                        // any other value appends them.
                        if (currentIndex == 0) communityItem2ListAdapter.set(list) else communityItem2ListAdapter.add(list)
                        // The count line is hidden when there are no rows. Its text shows the
                        // server's total count, not the number of rows loaded.
                        vCount.visibility = if (communityItem2ListAdapter.itemCount < 1) View.GONE else View.VISIBLE
                        vCount.text = "共${entity.count}条帖子"
                        layEmpty.visibility = if (communityItem2ListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // The footer gets the total row count and this page's size; its result
                        // decides whether later scrolls load more.
                        fetchOver = loadMoreAdapter.hideRefreshing(communityItem2ListAdapter.itemCount, list.size)
                    }

                    override fun onError(e: Throwable) {
                        // Clears the flag so the next scroll can retry the page.
                        loadingMore = false
                        super.onError(e)
                    }
                })
    }
}
