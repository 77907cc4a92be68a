/*
 * Shows the raffle screen for one group as a single recycler list built from three delegate
 * adapters. A one-row header shows the activity title, the middle section has one row per
 * participant result, and a one-row footer lists the prizes. onCreate reads the group id, wires
 * the adapters and starts two requests: the settings request fills the footer and header, and the
 * result request fills the middle section. Each raffle-result bus event reruns the result request,
 * which replaces the whole result list rather than appending to it.
 */
package com.android.travelorange.business.message.chat

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.convertDpToPx
import com.android.travelorange.initialAdapter
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.RaffleResultInfo
import com.android.travelorange.api.resp.RaffleSettingsInfo
import com.android.travelorange.business.group.PrizeEntity
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class RaffleActivity : BaseActivity() {

    /**
     * Assigned in onCreate and passed to the server by both request methods, so neither request
     * may run before onCreate sets it.
     */
    private lateinit var groupId: String
    private val raffleHeaderAdapter = RaffleHeaderAdapter()
    private val raffleContentAdapter = RaffleContentAdapter()
    private val raffleFooterAdapter = RaffleFooterAdapter()

    private var headerHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.raffle_activity)
        // The launching intent must carry a "groupId" string extra; without it the non-null
        // assertion throws and the screen fails to open.
        groupId = intent.getStringExtra("groupId")!!
        headerHeight = convertDpToPx(this, 300f)
        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        // The adapters are passed in header, content, footer order.
        initialAdapter(vRecycler, listOf(raffleHeaderAdapter, raffleContentAdapter, raffleFooterAdapter))
        requestQueryRafflePrizeList()
        // The first result load passes true, so the content adapter reports a ranged remove and
        // insert instead of a full data-set change.
        asyncTask(this, Runnable {
            requestQueryRaffleResultList(true)
        })
    }

    private fun requestQueryRafflePrizeList() {
        val req = requester(this).queryRaffleSettingsItem(groupId)
        req.requestSchedulers().attach(this)
                .subscribe(object : SimpleObserver<RaffleSettingsInfo, RaffleSettingsInfo>() {
                    override fun onSuccess(o: RaffleSettingsInfo) {
                        // Each server prize is copied into a PrizeEntity, with its count turned
                        // into a string. A null prize list leaves this empty, and the footer then
                        // hides its tag layout.
                        val list = ArrayList<PrizeEntity>()
                        o.prizeList?.forEach {
                            val prize = PrizeEntity(it.prizeName, it.prizeNumber.toString())
                            prize.prizeLv = it.prizeLv
                            list.add(prize)
                        }
                        raffleFooterAdapter.set(list)
                        raffleHeaderAdapter.set(o.activityName, groupId)
                    }
                }.ui(ReqUi().toast2()))
    }

    /**
     * initialRequest defaults to false, so refreshes triggered by push events take the full-reload
     * path in RaffleContentAdapter.set.
     */
    private fun requestQueryRaffleResultList(initialRequest: Boolean = false) {
        val requester = requester(this)
        val req = requester.queryRaffleResultList(0, 0, groupId).attach(this).requestSchedulers()
        req.subscribe(object : SimpleObserver<List<RaffleResultInfo>, RaffleResultInfo>() {
            override fun onSuccess(o: List<RaffleResultInfo>) {

                raffleContentAdapter.set(o,initialRequest)
            }
        })
    }

    /**
     * Only the raffle-result act is handled here; every other act gets only the base class
     * handling.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)
        when (event.act) {
            Bus.PUSH_NOTIFY_RAFFLE_RESULT -> {
                requestQueryRaffleResultList()
            }
        }
    }

    internal class RaffleHeaderAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private lateinit var groupId: String
        private var title: String? = null
        private val layoutHelper = LinearLayoutHelper()

        /**
         * Until this runs, the header still shows one row with a null title, because its item
         * count is fixed at 1.
         */
        fun set(activityTitle: String, groupId: String) {
            this.groupId = groupId
            this.title = activityTitle
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.raffle_list_header, parent, false)
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as HeaderViewHolder).refresh()
        }

        override fun getItemCount() = 1

        internal inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val lBackground = itemView.findViewById<View>(R.id.vBackground)
            val vTitle = itemView.findViewById<TextView>(R.id.vTitle)

            fun refresh() {
                // Posted so the background already has its measured height
                vTitle.postDelayed({
                    vTitle.text = title
                    val layoutParams = vTitle.layoutParams as ViewGroup.MarginLayoutParams
                    // The bottom margin is 27.5% of the background's height, truncated. A 400 px
                    // background gives a 110 px margin.
                    layoutParams.setMargins(0, 0, 0, (lBackground.height * 0.275f).toInt())
                }, 20)
            }
        }
    }

    class RaffleFooterAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val dataList = ArrayList<PrizeEntity>()
        /**
         * Ordinal labels for prize levels one through ten, indexed from zero. The footer looks up
         * labels by each entry's list position.
         */
        public val raffleLevel = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

        /**
         * The entries go into the adapter's own list, so later changes to the caller's list don't
         * reach the footer. The footer's refresh does change this stored list.
         */
        fun set(prizeEntityList: List<PrizeEntity>) {
            dataList.clear()
            dataList.addAll(prizeEntityList)
            notifyDataSetChanged()
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.raffle_list_footer, parent, false)
            return FooterViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as FooterViewHolder).refresh(dataList)
        }

        /**
         * The footer is always one row whose tag layout holds every prize, so any change to
         * dataList rebinds that single row.
         */
        override fun getItemCount() = 1

        internal inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val layRaffleContent = itemView.findViewById<TagFlowLayout>(R.id.layRaffleContent)

            /**
             * This receives the adapter's own dataList, so the renumbering and removal below
             * change the stored list itself.
             */
            fun refresh(prizeEntityList: MutableList<PrizeEntity>) {
                layRaffleContent.visibility = if (prizeEntityList.isEmpty()) View.GONE else View.VISIBLE
                // Levels are overwritten by list position, which replaces whatever prizeLv the
                // server sent. The first entry becomes 0 and shows the first label.
                prizeEntityList.forEachIndexed { index, prizeEntity -> prizeEntity.prizeLv = index }
                // A trailing "no prize" entry is not listed
                if (prizeEntityList.size > 0) {
                    val lastPrize = prizeEntityList.get(prizeEntityList.size - 1)
                    if (TextUtils.equals("未中奖", lastPrize.prizeName)) {
                        // The removal happens after renumbering, so the remaining entries keep
                        // indexes 0..n-2. If the only entry is the "no prize" one, the list ends
                        // empty, but the visibility set above already treated it as non-empty.
                        prizeEntityList.remove(lastPrize)
                    }
                }
                layRaffleContent.adapter = object : TagAdapter<PrizeEntity>(prizeEntityList) {
                    override fun getView(parent: FlowLayout, position: Int, prizeEntity: PrizeEntity): View {
                        val view = LayoutInflater.from(parent.context)
                                .inflate(R.layout.raffle_list_setting_show, parent, false)
                        val lContent = view.findViewById<View>(R.id.layContent)
                        val vLine = view.findViewById<View>(R.id.vLine)
                        // The backgrounds form one rounded card. A lone entry gets the full shape;
                        // otherwise the first gets the top, the last gets the bottom and the rest
                        // get the middle. For three entries that is top, center, bottom, with the
                        // divider hidden only under the last.
                        when {
                            prizeEntityList.size == 1 -> {
                                lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg)
                                vLine.visibility = View.INVISIBLE
                            }
                            position == 0 -> {
                                lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_top)
                                vLine.visibility = View.VISIBLE
                            }
                            position == prizeEntityList.size - 1 -> {
                                lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_bottom)
                                vLine.visibility = View.INVISIBLE
                            }
                            else -> {
                                lContent.setBackgroundResource(R.drawable.raffle_tip_content_bg_center)
                                vLine.visibility = View.VISIBLE
                            }
                        }
                        val vLv = view.findViewById<TextView>(R.id.vLevel)
                        val vDisplayName = view.findViewById<TextView>(R.id.vDisplayName)
                        val vCount = view.findViewById<TextView>(R.id.vCount)
                        // getOrNull leaves the label empty for an index of ten or more instead of
                        // throwing.
                        vLv.text = raffleLevel.getOrNull(prizeEntity.prizeLv)?.let { "${it}等奖" } ?: ""
                        vDisplayName.text = prizeEntity.prizeName
                        vCount.text = "奖品数量 ${prizeEntity.prizeNumber}"
                        return view
                    }
                }
            }
        }
    }

    class RaffleContentAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

        private val layoutHelper = LinearLayoutHelper()
        private val raffleLevel = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
        private val dataList = ArrayList<RaffleResultInfo>()

        /**
         * On the first load, the old row count is reported as removed before clearing, then the
         * new count as inserted. For 3 old and 5 new rows, that is remove 0..2 and insert 0..4.
         * Later loads replace the list and redraw everything.
         */
        fun set(raffleResultInfoList: List<RaffleResultInfo>,initialRequest:Boolean) {
            if(initialRequest) {
                notifyItemRangeRemoved(0,dataList.size)
                dataList.clear()
                dataList.addAll(raffleResultInfoList)
                notifyItemRangeInserted(0,dataList.size)
            }else {
                dataList.clear()
                dataList.addAll(raffleResultInfoList)
                notifyDataSetChanged()
            }
        }

        override fun onCreateLayoutHelper(): LayoutHelper {
            return layoutHelper
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.raffle_list_content, parent, false)
            return HeaderViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = dataList[position]
            (holder as HeaderViewHolder).refresh(item, position)
        }

        /**
         * The row count follows the result list, so an empty response leaves this section with no
         * rows.
         */
        override fun getItemCount() = dataList.size

        internal inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vLevel = itemView.findViewById<TextView>(R.id.vLevel)
            private val vLine = itemView.findViewById<View>(R.id.vLine)
            private lateinit var rri: RaffleResultInfo
            var pos = 0

            fun refresh(raffleResultInfo: RaffleResultInfo, position: Int) {
                rri = raffleResultInfo
                pos = position
                // The same card-shaped background rule as the footer, applied to the whole row and
                // based on the position within the result list.
                when {
                    dataList.size == 1 -> {
                        itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg)
                        vLine.visibility = View.INVISIBLE
                    }
                    position == 0 -> {
                        itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_top)
                        vLine.visibility = View.VISIBLE
                    }
                    position == dataList.size - 1 -> {
                        itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_bottom)
                        vLine.visibility = View.INVISIBLE
                    }
                    else -> {
                        itemView.setBackgroundResource(R.drawable.raffle_tip_content_bg_center)
                        vLine.visibility = View.VISIBLE
                    }
                }
                rri.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                // Name and phone are shown together as "name(phone)".
                vDisplayName.text = "${rri.nickName}(${rri.telephone})"
                try {
                    // A level label is shown only when isLuckDraw is 1 and the level is non-empty.
                    // Every other participant is marked as not yet drawn.
                    if (!TextUtils.isEmpty(rri.prizeLv) && rri.isLuckDraw == 1) {
                        if (TextUtils.equals("未中奖", rri.prizeName)) {
                            vLevel.text = "未中奖"
                        } else {
                            // The server level is one-based here, unlike the footer's zero-based
                            // index. "2" maps to raffleLevel[1] and shows the second-prize label.
                            vLevel.text = "${raffleLevel[Integer.parseInt(rri.prizeLv) - 1]}等奖"
                        }
                    }else {
                        vLevel.text = "未抽奖"
                    }
                } catch (e: Exception) {
                    // A non-numeric level, or one outside 1..10, throws in the lookup above and
                    // ends here with an empty label.
                    vLevel.text = ""
                }
            }
        }
    }
}
