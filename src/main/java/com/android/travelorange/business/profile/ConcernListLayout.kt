/*
 * Shows a paged list of the guides the current user follows, with a count header and an
 * empty-state view. On creation it inflates its layout, puts a ConcernAdapter and a
 * LoadMoreAdapter on the recycler, and fetches the first page. Pull-to-refresh resets paging to
 * offset 0. Scrolling to the bottom fetches from the current item count until fetchOver is set.
 * Each response either replaces or appends rows, depending on the offset captured when the request
 * was sent, and it updates totalCount. Unfollowing a row removes it locally, lowers totalCount and
 * tells fansAdapter that the guide is no longer followed.
 */
package com.android.travelorange.business.profile

import android.content.Context
import android.graphics.Color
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
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.AlertDialog
import com.android.travelorange.view.recyclerview.adapter.LoadMoreAdapter
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import kotlinx.android.synthetic.main.concern_list_layout.view.*

class ConcernListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    // Optional; when set, it is told about each unfollow so it can update its follow state for
    // that guide id.
    var fansAdapter: FansListLayout.FansAdapter? = null
    private val concernAdapter = ConcernAdapter().also {
        it.onItemRemovedListener = object : ConcernAdapter.OnItemRemovedListener {
            override fun onItemRemoved(view: View, oi: GuideInfo, position: Int) {
                // Lowered locally instead of being refetched, so the header keeps step with the
                // removal; for example, 5 becomes 4.
                totalCount--
                notifyTotalCountChanged(totalCount)
                fansAdapter?.notifyConcernChanged(guideId = oi.userId, concern = false)
            }
        }
    }

    private val loadMoreAdapter = LoadMoreAdapter()

    // Starts at -1 before any response, and notifyTotalCountChanged hides the count header for
    // negative values.
    var totalCount: Long = -1
    // Set from hideRefreshing after each page arrives; while true, reaching the bottom fetches
    // nothing, and only pull-to-refresh clears it.
    var fetchOver: Boolean = false
    // Offset for the next request: 0 for a fresh load, otherwise the number of rows already in the
    // adapter.
    var currentIndex: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.concern_list_layout, this)

        vRecycler.initialAdapter(listOf(concernAdapter, loadMoreAdapter))
        // Uses the adapter's row count as the offset, so with 20 rows shown the next request
        // starts at 20.
        vRecycler.addScrollToBottomListener(Runnable {
            if (!fetchOver) {
                currentIndex = concernAdapter.itemCount
                requestQueryConcernList()
            }
        })
        // Pull-to-refresh restarts paging at offset 0 and allows loading more again.
        layRefresh.initialPullEvent(Runnable {
            currentIndex = 0
            fetchOver = false
            requestQueryConcernList()
        }, vRecycler)

        requestQueryConcernList()
    }

    fun requestQueryConcernList() {
        // Captured so the callback chooses replace or append by the offset this request was sent
        // with, not by whatever currentIndex holds when it returns.
        val requestIndex = currentIndex
        loadMoreAdapter.displayRefreshing(currentIndex == 0)
        requester().queryConcernList(currentIndex, num = Candy.FETCH_SIZE)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>() {
                    override fun onSuccess(t: GuideInfo) {

                        totalCount = t.count
                        notifyTotalCountChanged(t.count)

                        if (requestIndex == 0) {
                            concernAdapter.set(t.guideList)
                        } else {
                            concernAdapter.add(t.guideList)
                        }
                        // Runs after notifyTotalCountChanged has set the empty view from the
                        // count, so this check on the actual row count is the one that stays.
                        layEmpty.visibility = if (concernAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Passes the rows now shown and the size of this page; the returned flag
                        // decides whether bottom scrolling keeps fetching.
                        fetchOver = loadMoreAdapter.hideRefreshing(concernAdapter.itemCount, t.guideList.size)
                    }
                }.ui(ReqUi().pull(layRefresh)))
    }

    fun notifyTotalCountChanged(count: Long?) {
        // Null or negative counts hide the header, which covers the initial -1.
        vCount.visibility = if (count != null && count >= 0) View.VISIBLE else View.GONE
        vCount.text = "已关注 ${count} 位桔子"
        // The empty view shows only for counts below 1 that are not null, such as 0 or -1.
        layEmpty.visibility = if (count == null || count >= 1) View.GONE else View.VISIBLE
    }

    // Holds the followed-guide rows in dataList, which set, add and the unfollow callback all
    // change.
    class ConcernAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        interface OnItemRemovedListener {
            fun onItemRemoved(view: View, oi: GuideInfo, position: Int)
        }

        var onItemRemovedListener: OnItemRemovedListener? = null

        private val linearLayoutHelper = LinearLayoutHelper()
        val dataList: ArrayList<GuideInfo> = arrayListOf()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return linearLayoutHelper
        }

        /**
         * Replaces every row and redraws the whole list; used for the first page.
         */
        fun set(sourceList: List<GuideInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Notifies only the new range; with 20 rows and a page of 10, it reports an insert at 20
         * with a count of 10.
         */
        fun add(sourceList: List<GuideInfo>) {
            val start = dataList.size
            dataList.addAll(sourceList)
            notifyItemRangeInserted(start, sourceList.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.concern_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Set by refresh on each bind; the click handlers read it.
             */
            lateinit var oi: GuideInfo
            var pos = -1

            val vMenu = itemView.findViewById(R.id.vMenu) as TextView
            val vDisplayName = itemView.findViewById(R.id.vDisplayName) as TextView
            val vAvatar = itemView.findViewById(R.id.vAvatar) as ImageView
            val vPraiseRate = itemView.findViewById(R.id.vPraiseRate) as TextView
            val vLevel = itemView.findViewById(R.id.vLevel) as ImageView

            init {
                itemView.setOnClickListener {
                    // Only guide-type users react to a tap: guides flagged dishonest get a notice
                    // dialog instead of their profile.
                    if (GuideInfo.USER_TYPE_GUIDE == oi.userType) {
                        if (1 == oi.isDishonesty) {
                            AlertDialog.Builder(itemView.context)
                                    .setMessage("这个导游已经失信，为避免更多用户被欺骗，我们将不再公开这个导游的信息！")
                                    .setPositiveButton("好的", { dialog, _ -> dialog.dismiss() })
                                    .create().show()
                        } else {
                            itemView.startActivity(GuideInfoActivity::class.java, mapOf("guideId" to oi.userId))
                        }
                    }
                }

                vMenu.setOnClickListener {
                    // Captured before the request, so a rebind of this holder while the request is
                    // in flight cannot change which row is removed.
                    val target = oi
                    val targetPos = pos
                    requester().concernGuide(target.userId, 2)
                            .requestSchedulers()
                            .attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(t: EmptyEntity) {
                                    // Removes the row by object rather than by index, so it finds
                                    // the entry even if positions have shifted, and then redraws
                                    // the whole list.
                                    dataList.remove(target)
                                    notifyDataSetChanged()
                                    // Reports the position recorded at the last bind, along with
                                    // the removed item.
                                    onItemRemovedListener?.onItemRemoved(vMenu, target, targetPos)
                                }
                            }.ui(ReqUi().sneaker(itemView.context as RxAppCompatActivity, "正在取消关注", "已取消关注")))
                }
            }

            /**
             * Called from onBindViewHolder; stores the item and its position for the click
             * handlers, then fills the row's views.
             */
            fun refresh(guideInfo: GuideInfo, position: Int) {
                oi = guideInfo
                pos = position
                vDisplayName.text = oi.displayName()
                vLevel.setImageResource(oi.lvRes())
                oi.icon.asImageInto(vAvatar, GlideOptions.Circle, placeHolder = R.drawable.b_gray_e3e3e3_oval)
                vPraiseRate.text = "好评率：${oi.rate()}"
                // Dishonest guides get their rating shown in red, matching the notice their tap
                // opens.
                vPraiseRate.setTextColor(if (1 == oi.isDishonesty) Color.RED else Color.WHITE)
            }

        }
    }
}
