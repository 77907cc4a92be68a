/*
 * Shows a list of fans in a RecyclerView that loads more pages on scroll to the bottom and reloads
 * on pull-to-refresh. The init block inflates the layout, puts FansAdapter ahead of
 * LoadMoreAdapter in one adapter chain, and requests the first page. Each request sends
 * currentIndex as the offset and Candy.FETCH_SIZE as the page size. A reply replaces or extends
 * the rows, updates the total count and empty view, and sets fetchOver. Rows are bound by user
 * type, and only guide rows can be opened or have their follow state toggled.
 */
package com.android.travelorange.business.profile

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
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
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.FansInfo
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import kotlinx.android.synthetic.main.concern_list_layout.view.*

class FansListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FrameLayout(context, attrs) {

    // The count label is hidden when count is null or negative. The empty view is shown only for a
    // known count below 1. For example, 0 shows both the label and the empty view, while -1 hides
    // both.
    fun notifyTotalCountChanged(count: Long?) {
        vCount.visibility = if (count == null || count < 0) View.GONE else View.VISIBLE
        vCount.text = "已有 $count 位粉丝"
        layEmpty.visibility = if (count != null && count < 1L) View.VISIBLE else View.GONE
    }

    // Holds -1 until the first accepted reply, then o.count from each reply.
    var totalCount: Long = -1L
    // The offset for the next request: 0 on refresh, and the number of rows held before a
    // load-more.
    var currentIndex = 0
    // Set from hideRefreshing after each accepted reply. While it is true, scroll-to-bottom loads
    // are skipped until a pull-to-refresh clears it.
    var fetchOver = false

    // Created on first use, which is the initialAdapter call in init.
    val fansAdapter: FansAdapter by lazy {
        FansAdapter()
    }

    private val loadMoreAdapter = LoadMoreAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.concern_list_layout, this)

        // The list order sets the section order: fan rows first, then the load-more footer.
        initialAdapter(vRecycler, listOf(fansAdapter,loadMoreAdapter))
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                // The next page starts after the rows held, so 20 rows give offset 20.
                currentIndex = fansAdapter.itemCount
                requestQueryFansList()
            }
        })
        layRefresh.initialPullEvent(Runnable {
            // Both are reset so the reply replaces every row and further loads are allowed again.
            currentIndex = 0
            fetchOver = false
            requestQueryFansList()
        }, vRecycler)
        // The first page is requested at construction with offset 0.
        requestQueryFansList()
    }

    private fun requestQueryFansList() {
        // The offset is captured so the reply is judged against the offset it was sent with, even
        // if currentIndex changes while it is in flight.
        val requestIndex = currentIndex
        // Tells the footer whether this is a first-page load or a load-more.
        loadMoreAdapter.displayRefreshing(requestIndex == 0)
        requester()
                .queryFansList(requestIndex, Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<FansInfo, FansInfo>() {
                    override fun onSuccess(o: FansInfo) {
                        // A load-more reply that no longer continues the rows held is dropped.
                        if (requestIndex != 0 && requestIndex != fansAdapter.itemCount) return
                        totalCount = o.count
                        notifyTotalCountChanged(totalCount)
                        val list = o.focusMyList
                        // The first page replaces the rows. Later pages are appended, so
                        // the offset this request was made with decides which.
                        if (requestIndex == 0) {
                            fansAdapter.set(list)
                        } else {
                            fansAdapter.add(list)
                        }
                        // Recomputed from the rows held after notifyTotalCountChanged set it from
                        // the count, so the rows have the last word.
                        layEmpty.visibility = if (fansAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Receives the total rows and this page's size; its result decides whether
                        // more pages are requested.
                        fetchOver = loadMoreAdapter.hideRefreshing(fansAdapter.itemCount, list.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    // One row per FansInfo in dataList, laid out as a single linear section of the vlayout
    // DelegateAdapter.
    class FansAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateLayoutHelper(): LayoutHelper {
            return linearLayoutHelper
        }

        /**
         * Replaces the whole list and redraws every row, as used for the first page.
         */
        fun set(sourceList: List<FansInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun add(sourceList: List<FansInfo>) {
            dataList.addAll(sourceList)
            // The inserted range starts at the old size. With 20 rows held and 10 added, it
            // notifies positions 20 to 29.
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Finds the first row whose userId equals guideId. Only a guide row gets its focus set to
         * "1" or "0" and is redrawn. No match, or a non-guide match, changes nothing.
         */
        fun notifyConcernChanged(guideId: Long, concern: Boolean) {
            dataList.find { it.userId == guideId }?.also {
                if (it.userType != null && it.userType!! == GuideInfo.USER_TYPE_GUIDE) {
                    it.guideInfo.focus = if (concern) "1" else "0"
                    val index = dataList.indexOf(it)
                    if (index >= 0) {
                        notifyItemChanged(index)
                    }
                }
            }
        }

        /**
         * When set, a successful follow toggle resets that layout's offset to 0 and reloads its
         * list.
         */
        var concernLayout: ConcernListLayout? = null

        private val linearLayoutHelper = LinearLayoutHelper()
        val dataList = ArrayList<FansInfo>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.concern_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates this ViewHolder.
            val h = holder as ViewHolder
            val item = dataList[position]
            h.refresh(item, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val vMenu: TextView = view.findViewById(R.id.vMenu)
            val vDisplayName: TextView = view.findViewById(R.id.vDisplayName)
            val vAvatar: ImageView = view.findViewById(R.id.vAvatar)
            val vPraiseRate: TextView = view.findViewById(R.id.vPraiseRate)
            val vLevel: ImageView = view.findViewById(R.id.vLevel)

            /**
             * This is the adapter position from the last bind.
             */
            var pos = -1

            init {
                // Reads fi from the last bind. Rows that are not guides do nothing on click.
                itemView.setOnClickListener {
                    if (GuideInfo.USER_TYPE_GUIDE == fi.userType) {
                        // Guides flagged as dishonest are not opened, only a notice is shown
                        if (fi.guideInfo.isDishonesty == 1) {
                            AlertDialog.Builder(it.context)
                                    .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                    .setPositiveButton("好的") { dialog, _ ->
                                        dialog.dismiss()
                                    }.create().show()

                            return@setOnClickListener
                        }
                        // Passes the row's userId under "guideId".
                        itemView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to fi.userId))
                    }
                }

                vMenu.setOnClickListener {
                    // The row and its focus state are captured at click time, so the reply updates
                    // the clicked row even if the holder has been rebound. The request sends 1 to
                    // follow and 2 to unfollow.
                    val target = fi
                    val isOrangeFocus = target.guideInfo.isFocus()
                    requester()
                            .concernGuide(target.userId, if (!isOrangeFocus) 1 else 2)
                            .attach(view)
                            .requestSchedulers()
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    // Flips focus to the opposite of the captured state, not of
                                    // the current one.
                                    target.guideInfo.focus = if (isOrangeFocus) "0" else "1"
                                    // Looked up again because rows may have moved since the click.
                                    // It is -1 if a refresh replaced the list, and then no redraw
                                    // is made.
                                    val index = this@FansAdapter.dataList.indexOf(target)
                                    if (index >= 0) this@FansAdapter.notifyItemChanged(index)
                                    val concernLayout = this@FansAdapter.concernLayout
                                    if (concernLayout != null) {
                                        concernLayout.currentIndex = 0
                                        concernLayout.requestQueryConcernList()
                                    }
                                }
                            }.ui(ReqUi()
                                    .sneaker(view.context as RxAppCompatActivity,
                                            if (isOrangeFocus) "正在取消关注" else "正在关注",
                                            if (isOrangeFocus) "已取消关注" else "已关注")))
                }
            }

            /**
             * Stores fi and pos before drawing, then fills the views by user type. Guide rows show
             * level, rating and the follow menu. Tourist and agency rows hide these as INVISIBLE,
             * which keeps their space. Any other type hides the whole row.
             */
            fun refresh(fansInfo: FansInfo, position: Int) {
                fi = fansInfo
                pos = position
                // A recycled holder may have been GONE from an unknown-type row, so visibility is
                // restored first.
                itemView.visibility = View.VISIBLE
                when {
                    GuideInfo.USER_TYPE_GUIDE == fansInfo.userType -> {
                        vLevel.visibility = View.VISIBLE
                        vPraiseRate.visibility = View.VISIBLE
                        vMenu.visibility = View.VISIBLE
                        val guideInfo = fansInfo.guideInfo
                        vDisplayName.text = guideInfo.displayName()
                        vLevel.setImageResource(guideInfo.lvRes())
                        guideInfo.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                        vPraiseRate.text = "好评率：${guideInfo.rate()}"

                        // The menu label follows isFocus, which the follow toggle flips.
                        vMenu.text = if (guideInfo.isFocus()) "已关注" else "互相关注"
                    }
                    GuideInfo.USER_TYPE_TOURIST == fansInfo.userType -> {
                        vLevel.visibility = View.INVISIBLE
                        vPraiseRate.visibility = View.INVISIBLE
                        vMenu.visibility = View.INVISIBLE

                        val visitorInfo = fansInfo.visitorInfo
                        vDisplayName.text = visitorInfo.displayName()
                        visitorInfo.icon.also {
                            // A null or empty icon gets the gray oval placeholder; otherwise Glide
                            // loads it as a circle.
                            if (it.isNullOrEmpty()) {
                                vAvatar.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                            } else {
                                Glide.with(vAvatar.context)
                                        .load(visitorInfo.icon)
                                        .apply(GlideOptions.Circle)
                                        .into(vAvatar)
                            }
                        }
                    }
                    GuideInfo.USER_TYPE_AGENCY == fansInfo.userType -> {
                        vLevel.visibility = View.INVISIBLE
                        vPraiseRate.visibility = View.INVISIBLE
                        vMenu.visibility = View.INVISIBLE

                        val agencyInfo = fansInfo.TAInfo
                        vDisplayName.text = agencyInfo.displayName()
                        agencyInfo.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                    }
                    else -> {
                        itemView.visibility = View.GONE
                    }
                }
            }

            /**
             * Click listeners read this, so refresh must set it first. Reading it earlier throws
             * UninitializedPropertyAccessException.
             */
            lateinit var fi: FansInfo
        }
    }
}
