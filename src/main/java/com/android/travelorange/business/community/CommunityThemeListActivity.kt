/*
 * Shows a paged list of the themes in one community, which arrives as JSON in the launching
 * intent, and opens a matching screen when a theme is tapped. onCreate decodes the community and
 * puts the theme adapter and a load-more footer in the recycler. It registers handlers for
 * scrolling to the bottom and for pull-to-refresh, and each handler sets currentIndex before
 * calling requestQueryThemeList. Each response either replaces or extends the adapter's list and
 * then decides whether later scrolling may load further pages.
 */
package com.android.travelorange.business.community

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
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.addScrollToBottomListener
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.api.resp.ThemeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R

import kotlinx.android.synthetic.main.community_theme_list_activity.*

class CommunityThemeListActivity : BaseActivity() {

    private val trainingListAdapter = TrainingListAdapter()
    private val loadMoreAdapter = LoadMoreAdapter()

    // Offset of the next page to request; 0 makes the response replace the list, any other value
    // is the count of items already shown.
    private var currentIndex = 0
    // Set from hideRefreshing after each response; while true, reaching the bottom requests
    // nothing until a pull-to-refresh clears it.
    private var fetchOver = false
    // Incremented once per request and captured by its callback, e.g. a scroll request gets 3, a
    // refresh then gets 4, and the late reply for 3 is dropped.
    private var requestSeq = 0

    private lateinit var ci: CommunityInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_theme_list_activity)
        // The extra must hold CommunityInfo JSON; its title labels the screen and its id scopes
        // every theme query.
        ci = fromJson(intent.getStringExtra("communityInfo"), CommunityInfo::class.java)
        getLayTitle()?.title(ci.title ?: "")

        vRecycler.initialAdapter(listOf(trainingListAdapter, loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // Offset equals the items already loaded, so with 20 themes shown the next request
                // starts at index 20.
                currentIndex = trainingListAdapter.itemCount
                requestQueryThemeList()
            }
        })

        layRefresh.initialPullEvent(Runnable {
            // Both are reset so the refresh reloads from the first page and paging can resume
            // after an earlier end.
            currentIndex = 0
            fetchOver = false
            requestQueryThemeList()
        }, vRecycler)
        requestQueryThemeList()
    }

    private fun requestQueryThemeList() {
        loadMoreAdapter.refresh(true)
        // The footer's content is hidden for a first page or refresh and shown only while
        // appending a later page.
        loadMoreAdapter.contentVisibility(if (currentIndex == 0) View.GONE else View.VISIBLE)
        val seq = ++requestSeq

        // Asks for FETCH_SIZE themes starting at currentIndex within community ci.id; attach(this)
        // binds the subscription to this activity.
        requester().queryThemeList(currentIndex, Candy.FETCH_SIZE, ci.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ThemeInfo, ThemeInfo>() {
                    override fun onSuccess(data: ThemeInfo) {
                        // A zero offset means a first load or a pull-to-refresh, so the list is
                        // replaced. Any other offset appends. Only the response to the latest
                        // request is applied, so currentIndex still matches its offset.
                        if (seq != requestSeq) return
                        if (currentIndex == 0) trainingListAdapter.set(data.themeList)
                        else trainingListAdapter.add(data.themeList)
                        // The empty view reflects the list after this response, so a refresh
                        // returning nothing shows it again.
                        layEmpty.visibility = if (trainingListAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Passes the total shown and the size of this page; the returned flag
                        // stops further bottom-scroll loading.
                        fetchOver = loadMoreAdapter.hideRefreshing(trainingListAdapter.itemCount, data.themeList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    class TrainingListAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<ThemeInfo>()

        /**
         * Replaces the whole list and redraws every row, used for offset 0.
         */
        fun set(sourceList: List<ThemeInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<ThemeInfo>) {
            dataList.addAll(sourceList)
            // Inserted range starts at the old size, e.g. 20 items plus 10 new gives size 30 and
            // an insert of 10 rows at position 20.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.community_theme_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder returns only this ViewHolder type, so the cast matches every
            // holder bound here.
            val viewHolder = holder as ViewHolder

            val themeInfo = dataList[position]

            viewHolder.refresh(themeInfo, position)
        }

        override fun getItemCount() = dataList.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vCover = itemView.findViewById<ImageView>(R.id.vCover)
            private val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
            private val vSeeCount = itemView.findViewById<TextView>(R.id.vSeeCount)

            /**
             * Assigned in refresh before the row can be tapped, and read by the click listener to
             * pick the target screen.
             */
            private lateinit var ti: ThemeInfo

            var pos = -1

            init {
                itemView.setOnClickListener {
                    // Theme type 2 opens the theme detail; type 1 routes by its content type; any
                    // other theme type does nothing on tap.
                    if (ti.type == 2) {
                        itemView.startActivity(ThemeDetailActivity::class.java,
                                mapOf("themeInfo" to itemView.toJson(ti)))
                    } else if (ti.type == 1) {
                        when (ti.content?.type) {
                            // Video content also passes the theme id and the fixed values 0 and
                            // true, all as strings.
                            1 -> itemView.startActivity(CommunityVideoActivity::class.java,
                                    mapOf("contentInfo" to itemView.toJson(ti.content), "themeId" to ti.id.toString(), "cIdx" to 0.toString(), "simple" to true.toString()))
                            2 -> itemView.startActivity(CommunityTextImageActivity::class.java, mapOf("contentInfo" to itemView.toJson(ti.content)))
                            3 -> itemView.startActivity(CommunityVRWebActivity::class.java, mapOf("contentInfo" to itemView.toJson(ti.content)))
                            else -> itemView.startActivity(ThemeDetailActivity::class.java,
                                    mapOf("themeInfo" to itemView.toJson(ti)))
                        }

                    }
                }
            }

            fun refresh(themeInfo: ThemeInfo, position: Int) {
                ti = themeInfo
                pos = position

                // Rebinding replaces cover, title and view count, so a recycled row shows only the
                // new theme.
                ti.image.asImageInto(vCover)
                vTitle.text = ti.title
                vSeeCount.text = ti.seeNum.toString()
            }
        }
    }
}
