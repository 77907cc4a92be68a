/*
 * Shows one theme's cover, title and description, then lists its content items in a RecyclerView
 * built from two delegate adapters: a one-row header and the item list. The theme arrives as JSON
 * in the intent extra "themeInfo" and must be parsed before any request, because every query is
 * keyed by its id. The first load, pull-to-refresh and reaching the bottom all run the same query,
 * whose result replaces the whole list and decides whether the empty layout or the header shows. A
 * bus event can swap in an updated item, and tapping an item opens a screen chosen by its type.
 */
package com.android.travelorange.business.community

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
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
import com.android.travelorange.asImageInto
import com.android.travelorange.fromJson
import com.android.travelorange.initialAdapter
import com.android.travelorange.initialPullEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.api.resp.ThemeInfo
import com.android.travelorange.view.RatioImageView
import com.garbelor.guide.question.R

import `in`.srain.cube.views.ptr.PtrFrameLayout

class ThemeDetailActivity : BaseActivity() {

    /**
     * Assigned from the intent in onCreate before the first query; reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var themeInfo: ThemeInfo // 专题

    /**
     * Kept as fields so the query callback can feed the header and the list after both adapters
     * are handed to the RecyclerView.
     */
    private val themeDetailTipAdapter = ThemeDetailTipAdapter()
    private val themeDetailAdapter = ThemeDetailAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(Color.TRANSPARENT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.theme_detail_activity)

        val vStatusBarPlaceholder = findViewById<View>(R.id.vStatusBarPlaceholder)
        // The placeholder takes the status bar's height only when the status bar is translucent on
        // API 19 or later, so content starts below it; otherwise it collapses to zero height.
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            vStatusBarPlaceholder.layoutParams.height = Candy.statusBarHeight
        else
            vStatusBarPlaceholder.layoutParams.height = 0

        // 传递参数
        themeInfo = fromJson(intent.getStringExtra("themeInfo"), ThemeInfo::class.java)
        // The title fills three text views and the description two, so the header and the
        // description panel show the same values.
        themeInfo.image.asImageInto(findViewById<RatioImageView>(R.id.vCover))
        findViewById<TextView>(R.id.vTitle1).text = themeInfo.title
        findViewById<TextView>(R.id.vSubtitle).text = themeInfo.title
        findViewById<TextView>(R.id.vDesc).text = themeInfo.desc
        findViewById<TextView>(R.id.vDescTitle).text = themeInfo.title
        findViewById<TextView>(R.id.vDescText).text = themeInfo.desc

        // 专辑描述
        findViewById<RelativeLayout>(R.id.vDescDisplay).setOnClickListener { findViewById<ScrollView>(R.id.layDesc).anim(R.anim.slide_in_bottom, View.VISIBLE) }
        // Opening slides layDesc in and leaves it VISIBLE; closing slides it out and leaves it
        // INVISIBLE.
        findViewById<ImageView>(R.id.vDescClose).setOnClickListener { findViewById<ScrollView>(R.id.layDesc).anim(R.anim.slide_out_bottom, View.INVISIBLE) }

        // 内容列表
        findViewById<RecyclerView>(R.id.vRecycler).initialAdapter(listOf(themeDetailTipAdapter, themeDetailAdapter))
        // The header adapter is listed before the content adapter above, so its row sits on top;
        // reaching the bottom runs the same full query as a refresh, so the list is replaced
        // rather than extended.
        findViewById<RecyclerView>(R.id.vRecycler).addScrollToBottomListener(Runnable {
            requestQueryContentList() // 查询主题样式数据列表
        })

        // 初始化刷新事件
        findViewById<PtrFrameLayout>(R.id.layRefresh).initialPullEvent(Runnable { requestQueryContentList() }, findViewById<RecyclerView>(R.id.vRecycler))

        // First load; it runs after themeInfo is parsed, because the query needs themeInfo.id.
        requestQueryContentList() // 查询主题样式数据列表
    }

    // 查询主题样式数据列表
    private fun requestQueryContentList() {
        // Queries with 0, 0 and the theme id; the response's contentList replaces all rows through
        // set, and ReqUi receives the pull layout.
        requester()
                .querySubjectContentList(0, 0, themeInfo.id)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<ContentInfo, ContentInfo>() {
                    override fun onSuccess(o: ContentInfo) {
                        themeDetailAdapter.set(o.contentList)

                        // 显示空布局
                        findViewById<LinearLayout>(R.id.layEmpty).visibility = if (themeDetailAdapter.itemCount < 1) View.VISIBLE else View.GONE
                        // Empty layout and header are opposites: 0 items shows layEmpty and hides
                        // the header row, 1 or more hides layEmpty and shows the header.
                        themeDetailTipAdapter.setVisible(themeDetailAdapter.itemCount > 0)
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        // Only CONTENT_LIST_REFRESH is handled here; other acts are left to the base class call
        // above.
        when (event.act) {
            Bus.CONTENT_LIST_REFRESH -> {
                // event.obj must be a ContentInfo or the cast throws; refresh then updates only
                // the matching row.
                val ci = event.obj as ContentInfo
                themeDetailAdapter.refresh(ci)
            }
        }
    }

    /**
     * Nested rather than inner, as it reads no activity state. It always reports one item, so the
     * header row is laid out even when hidden and only its visibility decides whether it shows.
     */
    class ThemeDetailTipAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = SingleLayoutHelper()

        private var headerVisible = false

        /**
         * Rebinds the whole adapter so the holder's refresh reapplies the new headerVisible value.
         */
        fun setVisible(visible: Boolean) {
            headerVisible = visible
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun getItemCount(): Int {
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val contentView = LayoutInflater.from(parent.context).inflate(R.layout.theme_detail_list_header, parent, false)
            return ViewHolder(contentView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh()
        }


        /**
         * Inner so it can read the adapter's headerVisible flag.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun refresh() {
                // GONE rather than INVISIBLE, so the hidden header takes no space.
                itemView.visibility = if (headerVisible) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Inner so its holders can read themeInfo.id when opening a video.
     */
    inner class ThemeDetailAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        val layoutHelper = LinearLayoutHelper()

        /**
         * Rows in display order; each holder binds by index into this list.
         */
        private val dataList = mutableListOf<ContentInfo>()

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        /**
         * Replaces all rows; an empty list clears the adapter, which the caller then shows as the
         * empty layout.
         */
        fun set(sourceList: List<ContentInfo>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Appends and notifies only the new range, which starts at the old size: with 5 rows and 3
         * added, size becomes 8 and rows 5 to 7 are reported inserted.
         */
        fun add(sourceList: List<ContentInfo>) {
            dataList.addAll(sourceList)
            notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
        }

        /**
         * Finds the row with indexOf, so matching depends on ContentInfo's equals; the found entry
         * is replaced by the passed object and only that row is rebound, while an item not in the
         * list is ignored.
         */
        fun refresh(contentInfo: ContentInfo) {
            val idx = dataList.indexOf(contentInfo)
            if (idx >= 0) {
                dataList[idx] = contentInfo
                notifyItemChanged(idx)
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val contentView = LayoutInflater.from(parent.context).inflate(R.layout.community_detail_list_content, parent, false)
            return ViewHolder(contentView)
        }

        /**
         * The cast holds because onCreateViewHolder only creates this adapter's ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Set on every bind; the click listener reads it, so a tap opens the item currently
             * bound to the row.
             */
            lateinit var ci: ContentInfo

            private val vContentAvatar: ImageView = itemView.findViewById(R.id.vContentAvatar) // 视频头像
            private val vCoverType: ImageView = itemView.findViewById(R.id.vCoverType) // 封面类型
            private val vTitle: TextView = itemView.findViewById(R.id.vTitle) // 标题
            private val vState: TextView = itemView.findViewById(R.id.vState) // 学习状态
            private val vTime: TextView = itemView.findViewById(R.id.vTime) // 时间
            private val vSeeCount: TextView = itemView.findViewById(R.id.vSeeCount) // 查看次数

            /**
             * Bind position, sent to the video screen as cIdx; -1 until the first bind.
             */
            var pos = -1

            /**
             * The listener is attached once per holder and reads ci and pos at click time, so a
             * recycled holder opens whatever was bound to it last.
             */
            init {
                itemView.setOnClickListener(object : android.view.View.OnClickListener {

                    override fun onClick(v: android.view.View) {
                        // Type 1 opens the video screen with the item JSON, theme id and index; 2
                        // and 3 send only the item JSON; any other type does nothing.
                        when (ci.type) {
                            1 -> {
                                // 视频
                                itemView.startActivity(CommunityVideoActivity::class.java, mapOf(
                                        "contentInfo" to itemView.toJson(ci),
                                        "themeId" to themeInfo.id.toString(),
                                        "cIdx" to pos.toString()
                                ))
                            }
                            2 -> {
                                // 文章
                                itemView.startActivity(CommunityTextImageActivity::class.java, mapOf(
                                        "contentInfo" to itemView.toJson(ci)
                                ))
                            }
                            3 -> {
                                // VR
                                itemView.startActivity(CommunityVRWebActivity::class.java, mapOf(
                                        "contentInfo" to itemView.toJson(ci)
                                ))
                            }
                        }
                    }
                })
            }

            /**
             * Every branch below sets visibility explicitly, so a recycled holder never keeps the
             * icon or label of its previous item.
             */
            fun refresh(contentInfo: ContentInfo, position: Int) {
                ci = contentInfo
                pos = position
                ci.image.asImageInto(vContentAvatar, R.drawable.b_gray_e3e3e3_round_5_shape)
                // Cover icon by type: 1 video, 2 article, 3 VR; unknown types hide it with GONE.
                when (ci.type) {
                    1 -> {
                        // 视频
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_video)
                        vCoverType.visibility = View.VISIBLE
                    }
                    2 -> {
                        // 文章
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_txt_image)
                        vCoverType.visibility = View.VISIBLE
                    }
                    3 -> {
                        // 虚拟现实
                        vCoverType.setImageResource(R.mipmap.community_detail_cover_vr)
                        vCoverType.visibility = View.VISIBLE
                    }
                    else -> {
                        vCoverType.visibility = View.GONE
                    }
                }
                vTitle.text = ci.title
                // createTime is formatted with the pattern yyyy-MM-dd after the fixed upload-time
                // label.
                vTime.text = "上传时间 ${ci.createTime.secondsDayTimeInfo("yyyy-MM-dd")}"
                vSeeCount.text = "预览次数 ${ci.seeNum}"

                // isStudy values 0, 1 and 2 map to not studied, studying and studied, each with
                // its own background; other values use INVISIBLE so the label still keeps its
                // space.
                when (ci.isStudy) {
                    0 -> {
                        // 未学习
                        vState.text = "未学习"
                        vState.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    1 -> {
                        // 学习中
                        vState.text = "学习中"
                        vState.setBackgroundResource(R.drawable.b_green_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    2 -> {
                        // 学习过
                        vState.text = "已学习"
                        vState.setBackgroundResource(R.drawable.b_yellow_ffb100_round_4_shape)
                        vState.visibility = View.VISIBLE
                    }
                    else -> {
                        vState.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
}
