/*
 * Shows one community's header and a paged list of its posts in a single RecyclerView built from
 * three delegate adapters: the header, the posts and a load-more footer. onCreate reads the
 * community id, wires pull-to-refresh and scroll-to-bottom paging, then fires the community-info
 * and post-list requests. currentIndex and fetchOver are the shared paging state: index 0 means
 * the next response replaces the list and any other value appends to it. fetchOver stops
 * bottom-scroll fetches until a pull-to-refresh or an ARTICLE_CREATED event resets both. The
 * header appears only once the community info has arrived, because its item count depends on ci.
 */
package com.android.travelorange.business.community

import android.graphics.Color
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
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.ThemeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.community_post_list_activity.*

/**
 * 社区（帖子类）：社区信息、关注、帖子列表
 */
class CommunityPostListActivity : BaseActivity() {

    val colorEvaluator = ColorEvaluator()
    // Holds 200dp converted to pixels once onCreate runs, and 0 before that.
    var headerHeight = 0
    // Stays null until the first community response, so the header adapter reports 0 items until
    // then.
    var ci: CommunityInfo? = null

    private var communityInfoId = 0L
    private val themeHeaderAdapter = ThemeHeaderAdapter()
    private val postListAdapter = PostListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // The offset passed to queryThemeList, taken from the number of posts already loaded. For
    // example, after a first page of 20 posts the next request starts at 20.
    private var currentIndex = 0
    // Set from the load-more footer's answer after each page. While it is true, reaching the
    // bottom starts no request.
    private var fetchOver = false

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(Color.TRANSPARENT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_post_list_activity)
        // The id arrives as a string extra and is parsed to Long here, so the extra must be
        // present and numeric.
        communityInfoId = intent.getStringExtra("communityInfoId").toLong()
        headerHeight = convertDpToPx(200f)
        // Alpha 0 in 0x00ffffff makes the title bar background fully transparent, and its title
        // starts hidden as well.
        layTitle?.titleAlpha(0f)?.setBackgroundColor(0x00ffffff)

        // Slides the description panel out and leaves it INVISIBLE rather than GONE.
        vDescClose.setOnClickListener { layDesc.anim(R.anim.slide_out_bottom, View.INVISIBLE) }

        // The list order sets the on-screen order: header on top, then posts, then the footer.
        vRecycler.initialAdapter(listOf(themeHeaderAdapter, postListAdapter, loadMoreAdapter))
        vRecycler.addOnScrollListener(PostListScrollListener(vRecycler, this))
        // Paging reads postListAdapter.itemCount at the moment the bottom is reached, so the
        // offset matches what is already shown.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = postListAdapter.itemCount
                requestQueryPostList()
            }
        })
        // Pull-to-refresh resets paging to the first page before reloading both the header and the
        // list.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryCommunityInfo()
            requestQueryPostList()
        }, vRecycler)

        requestQueryCommunityInfo()
        requestQueryPostList()
    }

    // The response wraps the data, and the actual info is o.communityInfo. The title, the
    // description panel and then the header are updated from it, and the header's count goes from
    // 0 to 1 once ci is non-null.
    private fun requestQueryCommunityInfo() {
        requester().queryCommunityInfo(communityInfoId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<CommunityInfo, CommunityInfo>() {
                    override fun onSuccess(o: CommunityInfo) {
                        ci = o.communityInfo
                        layTitle?.title(ci?.title ?: "")
                        vDescTitle.text = ci?.title
                        // An empty or null description falls back to the same placeholder text the
                        // header row uses.
                        vDescText.text = if (ci?.desc.isNullOrEmpty()) "暂无简介" else ci?.desc
                        themeHeaderAdapter.set()
                    }
                }.ui(ReqUi().toast2()))
    }

    // Puts the footer into its loading state for every request, but keeps it GONE for the first
    // page and VISIBLE only when appending.
    private fun requestQueryPostList() {
        loadMoreAdapter.refresh(true)
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        requester().queryThemeList(currentIndex, Candy.FETCH_SIZE, communityInfoId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ThemeInfo, ThemeInfo>() {
                    override fun onSuccess(o: ThemeInfo) {
                        // Index 0 replaces the whole list, for a first load or a refresh; any
                        // later index appends the page.
                        if (currentIndex == 0) postListAdapter.set(o.themeList) else postListAdapter.add(o.themeList)
                        // The empty view depends on the total after this response, not on the size
                        // of the page.
                        layEmpty.visibility = if (postListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // hideRefreshing gets the total count and this page's size, and its
                        // boolean result becomes fetchOver.
                        fetchOver = loadMoreAdapter.hideRefreshing(postListAdapter.itemCount, o.themeList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            // A newly created article restarts paging from the first page, so it can show up at
            // the top.
            Bus.ARTICLE_CREATED -> {
                currentIndex = 0
                fetchOver = false
                requestQueryPostList()
            }
            // event.obj must be a ContentInfo for this event, or the cast throws.
            Bus.POST_INFO_CHANGED -> postListAdapter.refresh(event.obj as ContentInfo)
        }
    }

    // Renders the community header as a single SingleLayoutHelper item that reads the activity's
    // ci each time it binds.
    inner class ThemeHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val activity get() = this@CommunityPostListActivity

        private val layoutHelper = SingleLayoutHelper()

        /**
         * Holds no data of its own and only re-binds, which picks up the current ci.
         */
        fun set() {
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_post_list_header, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }

        override fun getItemCount() = if (ci == null) 0 else 1

        /**
         * Click listeners are attached once, when the holder is created, while refresh reapplies
         * ci on every bind.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@ThemeHeaderAdapter

            private val vCover: ImageView = itemView.findViewById(R.id.vCover)
            private val vTitle1: TextView = itemView.findViewById(R.id.vTitle1)
            private val vDesc: TextView = itemView.findViewById(R.id.vDesc)
            val vConcern: TextView = itemView.findViewById(R.id.vConcern)

            init {
                vDesc.setOnClickListener(ThemeHeaderDescClick(this))
                vConcern.setOnClickListener(ThemeHeaderConcernClick(this, itemView))
            }

            fun refresh() {
                ci?.apply {
                    image.asImageInto(vCover)
                    vTitle1.text = title
                    vDesc.text = if (desc.isNullOrEmpty()) "暂无简介" else desc
                    // isFocus_2 drives both the label and the background, so the two always match.
                    vConcern.text = if (isFocus_2()) "已关注" else "关注"
                    vConcern.setBackgroundResource(if (isFocus_2()) R.drawable.b_gray_dcdcdc_round_20_selector else R.drawable.b_yellow_ffd100_round_20_selector)
                }
            }
        }
    }

    // Owns the loaded posts in dataList. set replaces them, add appends a page and refresh swaps
    // in one updated ContentInfo.
    inner class PostListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<ThemeInfo>()

        fun set(sourceList: List<ThemeInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<ThemeInfo>) {
            dataList.addAll(sourceList)
            // The inserted range starts at the old size. For example, 20 posts plus a page of 10
            // gives size 30, and the range starts at 20 with a count of 10.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        fun refresh(contentInfo: ContentInfo) {
            // Matches with ContentInfo's equals and updates only the first hit. When no item
            // matches, nothing changes.
            val idx = dataList.indexOfFirst { it.content == contentInfo }
            if (idx >= 0) {
                dataList[idx].content = contentInfo
                notifyItemChanged(idx)
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.community_post_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position])
        }

        override fun getItemCount() = dataList.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            private val vTime: TextView = itemView.findViewById(R.id.vTime)
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            private val vContent: TextView = itemView.findViewById(R.id.vContent)
            private val vCommentsCount: TextView = itemView.findViewById(R.id.vCommentsCount)
            val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)

            /**
             * Assigned in refresh on each bind. The row click and the praise click both read it,
             * so they act on the row's current post.
             */
            lateinit var ti: ThemeInfo

            init {
                itemView.setOnClickListener {
                    // Opens the post screen and passes the theme id as a string extra.
                    itemView.startActivity(CommunityPostActivity::class.java, mapOf("themeId" to ti.id.toString()))
                }
                vPraiseCount.setOnClickListener(ThemeItemPraiseClick(this))
            }

            fun refresh(themeInfo: ThemeInfo) {
                ti = themeInfo
                ti.userObj?.apply {
                    icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    vDisplayName.text = displayName()
                }
                vTime.text = ti.createTime.secondsDayTimeInfo("comments")
                // The content's title takes precedence, and the theme's own title is used only
                // when content is null.
                vTitle.text = ti.content?.title ?: ti.title
                // Uses the first postInfo entry of type 1 as the preview text. The text is null
                // when no such entry exists.
                vContent.text = ti.content?.postInfo?.firstOrNull { it.type == 1 }?.postDesc
                // Both counts show 0 when content is null.
                vCommentsCount.text = "${ti.content?.commentNum ?: 0}"
                vPraiseCount.text = "${ti.content?.praiseNum ?: 0}"
                vPraiseCount.setCompoundDrawables(compatGetDrawable(if (ti.content?.isPraise == true) R.mipmap.community_praise_pressed_tiny else R.mipmap.community_praise_normal_tiny), null, null, null)
            }
        }
    }
}
