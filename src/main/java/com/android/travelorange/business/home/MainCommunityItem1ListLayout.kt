/*
 * Shows a paged, sortable list of community content inside a frame, using a RecyclerView whose
 * DelegateAdapter puts the item rows first and a load-more footer after them. Every load goes
 * through requestCommunityHomeList. A call at offset 0 replaces the list. A scroll to the bottom
 * asks from the current item count and appends. The scroll listener, the sort callbacks and the
 * response handler share currentIndex, loadingMore, fetchOver, orderByType and lastKeyword, and
 * these decide which page is requested and whether another may start. Tapping a row or its source
 * label opens a screen chosen from the item's theme, content or community type.
 */
package com.android.travelorange.business.home

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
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
import com.android.travelorange.asImageInto
import com.android.travelorange.initialAdapter
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.business.community.CommunityTextImageActivity
import com.android.travelorange.business.community.CommunityThemeListActivity
import com.android.travelorange.business.community.CommunityVRWebActivity
import com.android.travelorange.business.community.CommunityVideoActivity
import com.android.travelorange.business.community.ThemeDetailActivity
import com.android.travelorange.view.recyclerview.ScrollHelper
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.main_community_page_item_list.view.*

class MainCommunityItem1ListLayout(context: Context) : FrameLayout(context),  MainCommunityPageLayout.ScrollableViewProvider{

    /***
     * 干货列表
     */
    internal class CommunityItem1ListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        /**
         * One layout helper is created per adapter and is returned on every onCreateLayoutHelper
         * call.
         */
        private val layoutHelper = LinearLayoutHelper()
        /**
         * Only set and add change this list, so every change is followed by a matching notify
         * call.
         */
        val dataList = ArrayList<ContentInfo>()

        /**
         * Replaces every item and redraws all rows, for a response to an offset 0 request.
         */
        fun set(sourceList: List<ContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Notifies only the new range, which starts at the old size: with 20 items present and 20
         * arriving, positions 20 to 39 are inserted.
         */
        fun add(sourceList: List<ContentInfo>) {
            val startIndex = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(startIndex, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as ViewHolder
            val data = dataList[position]
            holder.refresh(data, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.main_community_item1_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * The click listeners are set up once per holder and read ci, so they act on whatever item
         * refresh bound last.
         */
        internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private lateinit var ci: ContentInfo
            var pos = -1
            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vFrom = itemView.findViewById<TextView>(R.id.vFrom)
            private val vSeeCount = itemView.findViewById<TextView>(R.id.vSeeCount)
            private val vCommentsCount = itemView.findViewById<TextView>(R.id.vCommentsCount)

            init {
                itemView.setOnClickListener {
                    // A theme of type 2 opens the theme detail whatever the content type. Type 1
                    // routes by content type. Any other theme type, or no theme, makes the tap do
                    // nothing.
                    if (ci.themeObj?.type == 2) {
                        itemView.startActivity(ThemeDetailActivity::class.java, mapOf("themeInfo" to itemView.toJson(ci.themeObj)))
                    } else if (ci.themeObj?.type == 1) {
                        when (ci.type) {
                            1 -> {
                                val pair = mapOf("contentInfo" to itemView.toJson(ci), "themeId" to ci.themeId.toString(), "cIdx" to 0.toString(), "simple" to true.toString())
                                itemView.startActivity(CommunityVideoActivity::class.java, pair)
                            }
                            2 -> {
                                val pair = mapOf("contentInfo" to itemView.toJson(ci))
                                itemView.startActivity(CommunityTextImageActivity::class.java, pair)
                            }
                            3 -> {
                                val pair = mapOf("contentInfo" to itemView.toJson(ci))
                                itemView.startActivity(CommunityVRWebActivity::class.java, pair)
                            }
                            else -> {
                                // Under a type 1 theme, content types other than 1, 2 and 3 fall
                                // back to the theme detail screen.
                                itemView.startActivity(ThemeDetailActivity::class.java, mapOf("themeInfo" to itemView.toJson(ci.themeObj)))
                            }
                        }
                    }
                }
                // The label opens the community's theme list only when the community type is 1,
                // and otherwise the tap is ignored.
                vFrom.setOnClickListener {
                    if (ci.communityObj?.type == 1)
                        vFrom.startActivity(CommunityThemeListActivity::class.java, mapOf("communityInfo" to vFrom.toJson(ci.communityObj)))
                }
            }

            fun refresh(contentInfo: ContentInfo, position: Int) {

                this.ci = contentInfo
                this.pos = position

                ci.image.asImageInto(vCover)
                vTitle.text = ci.title
                vSeeCount.text = ci.seeNum.toString()
                vCommentsCount.text = ci.commentNum.toString()
                vFrom.text = "来自主题 #${ci.communityObj?.title}#"

            }

        }
    }

    private val sortManager = MainCommunitySortPopManager()
    val type = 1
    // This is sent as the sort parameter and also chooses the sort button's label.
    var orderByType = 1  //1是最新，2是最热
    // Sort changes and load-more requests reuse the last keyword kept here.
    var lastKeyword = ""

    private var delegateAdapter: DelegateAdapter? = null
    private val communityItem1ListAdapter = CommunityItem1ListAdapter()
    // This is the offset of the next request: 0 makes the response replace the list, and any other
    // value makes it append.
    private var currentIndex = 0
    private val loadMoreAdapter = LoadMoreAdapter()
    // The footer's result after each successful load sets this, and while it is true a scroll to
    // the bottom starts no request.
    private var fetchOver = false
    // This keeps a second load-more from starting until the current one succeeds or fails.
    private var loadingMore = false

    init {

        sortManager.callback1 = View.OnClickListener {
            orderByType = 1
            currentIndex = 0
            requestCommunityHomeList(true, lastKeyword)
        } //（1是最新，2是最热）
        sortManager.callback2 = View.OnClickListener {
            orderByType = 2
            currentIndex = 0
            requestCommunityHomeList(true, lastKeyword)
        }

        // Inflation must come before the synthetic views vRecycler, vSort, vCount and layEmpty are
        // used below.
        LayoutInflater.from(context).inflate(R.layout.main_community_page_item_list, this)
        delegateAdapter = vRecycler.initialAdapter(listOf(communityItem1ListAdapter, loadMoreAdapter))
        ScrollHelper.init(vRecycler, vRecycler.layoutManager as LinearLayoutManager, object : ScrollHelper.OnScrollStateChangedListener {
            override fun onScrollToBottom() {
                if (!fetchOver && !loadingMore) {
                    loadingMore = true
                    // The count already loaded becomes the offset: with 40 items shown, the next
                    // request starts at 40 and asks for Candy.FETCH_SIZE more.
                    currentIndex = communityItem1ListAdapter.getItemCount()
                    requestCommunityHomeList(false, lastKeyword)
                }
            }
        })

        vSort.setOnClickListener {
            sortManager.showPopupWindow(vSort)
        }

    }

    override fun getScrollableView(): View {
        return vRecycler
    }


    fun requestCommunityHomeList(reInitial: Boolean, keyword: String, cb: SimpleObserver<ContentInfo, ContentInfo>? = null) {
        // Sort callbacks and outside callers pass true to restart from offset 0, while the scroll
        // listener passes false after setting the offset itself.
        if (reInitial) {
            currentIndex = 0
            loadingMore = false
        }
        lastKeyword = keyword
        // The footer shows its refreshing state only for first-page loads.
        loadMoreAdapter.displayRefreshing(currentIndex == 0)

        vSort.text = if (orderByType == 1) "最新" else "最热"

        requester(this)
                .communityHomeList(currentIndex, Candy.FETCH_SIZE, lastKeyword, type, orderByType)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(data: ContentInfo) {
                        loadingMore = false
                        val list = data.contentList
                        // currentIndex is read as it stands when the response arrives.
                        if (currentIndex == 0) {
                            communityItem1ListAdapter.set(list)
                        } else {
                            communityItem1ListAdapter.add(list)
                        }
                        // The count label and the empty layout show in opposite cases, so zero
                        // items shows the empty layout and hides the count.
                        vCount.visibility = if (communityItem1ListAdapter.getItemCount() < 1) View.GONE else View.VISIBLE
                        vCount.text = "共${data.count}条干货"
                        layEmpty.visibility = if (communityItem1ListAdapter.getItemCount() < 1) View.VISIBLE else View.GONE
                        // hideRefreshing gets the total item count and the size of this page, and
                        // its result decides whether a scroll asks for more.
                        fetchOver = loadMoreAdapter.hideRefreshing(communityItem1ListAdapter.getItemCount(), list.size)
                        cb?.onSuccess(data)
                    }

                    // Clearing the flag lets the next scroll to the bottom try again, from an
                    // offset taken again from the item count.
                    override fun onError(throwable: Throwable) {
                        loadingMore = false
                        super.onError(throwable)
                        // The caller's optional observer gets the same result or error after this
                        // view has updated itself.
                        cb?.onError(throwable)
                    }
                })
    }
}
