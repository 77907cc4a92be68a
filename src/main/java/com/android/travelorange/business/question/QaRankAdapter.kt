/*
 * Shows ranking rows from the paged base class in qa_rank_list_content views and lets each row's
 * heart send a praise or cancel to the server. Each holder keeps the row it last bound, so a tap
 * acts on the row currently shown. On success the row's isPraise and praiseNum are changed in
 * place, the row is redrawn at its index in dataList, and onPraised is called with it. Loading,
 * paging and the empty view stay in QaPagedAdapter.
 */
package com.android.travelorange.business.question

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

/**
 * Rows of a Q&A ranking with a praise heart each. [praiseType] and [praiseId] go to
 * praiseQuestionRank; [arena] picks the arena level badge, otherwise the guide-learn one.
 * [onPraised] gets a row once the server accepted its praise or cancel.
 */
class QaRankAdapter(private val praiseType: Int, private val praiseId: Long, private val arena: Boolean,
                    private val onPraised: (Row) -> Unit = {}) : QaPagedAdapter<QaRankAdapter.Row>() {

    /** One ranked user; [source] is the response item the row was read from. */
    class Row(val source: Any, val userObj: SelfKnowledgeInfo?, val rankingNum: Int, val tip: String, var isPraise: Int, var praiseNum: Int)

    // The view is inflated without attaching it to parent, because RecyclerView adds it itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.qa_rank_list_content, parent, false))

    // The cast holds because onCreateViewHolder only ever creates this ViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = (holder as ViewHolder).refresh(dataList[position])

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vRankNum: TextView = itemView.findViewById(R.id.vRankNum)
        private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
        private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
        private val vLevel: ImageView = itemView.findViewById(R.id.vLevel)
        private val vTip: TextView = itemView.findViewById(R.id.vTip)
        private val layPraise: View = itemView.findViewById(R.id.layPraise)
        private val vPraiseImg: ImageView = itemView.findViewById(R.id.vPraiseImg)
        private val vPraiseCount: TextView = itemView.findViewById(R.id.vPraiseCount)
        /**
         * This is set by refresh on every bind, so a recycled holder always points at its latest
         * row before any tap can reach it.
         */
        lateinit var row: Row

        init {
            layPraise.setOnClickListener {
                // Copying the row keeps the success callback tied to the tapped row, even if the
                // holder is rebound to another row before the server answers.
                val r = row
                // Without a userObj there is no user to praise. Type 1 praises, 2 cancels.
                val u = r.userObj ?: return@setOnClickListener
                // isPraise 0 means not praised yet, and any other value is treated as praised.
                val type = if (r.isPraise == 0) 1 else 2
                layPraise.requester().praiseQuestionRank(u.userId, u.userType, praiseId, praiseType, type)
                        .requestSchedulers()
                        .attach(itemView)
                        .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(entity: EmptyEntity) {
                                r.isPraise = if (type == 1) 1 else 0
                                // The count is clamped at zero. For example, cancelling at
                                // praiseNum 0 gives max(0, -1) = 0, and praising at 5 gives 6.
                                r.praiseNum = Math.max(0, r.praiseNum + if (type == 1) 1 else -1)
                                // The position is looked up when the answer arrives, not taken
                                // from the holder, because the rows or the holder's binding may
                                // have changed since the tap.
                                notifyItemChanged(dataList.indexOf(r))
                                onPraised(r)
                            }
                        }.ui(ReqUi().toast2().disable(layPraise)))
            }
        }

        fun refresh(row: Row) {
            this.row = row
            vRankNum.text = row.rankingNum.toString()
            row.userObj?.let { u ->
                vDisplayName.text = u.displayName()
                u.icon.asImageInto(vAvatar, GlideOptions.Circle)
                // The badge image is chosen by a level index. It comes from challengerScore in
                // arena rankings and from correctScore otherwise.
                vLevel.setImageResource(if (arena) SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(u.challengerScore)]
                else SelfKnowledgeInfo.lvGuideLearnDisplay2[SelfKnowledgeInfo.lvTotal(u.correctScore)])
            } ?: run {
                // These views are cleared because holders are recycled; otherwise the previous
                // user's name, avatar and badge would stay visible.
                vDisplayName.text = ""
                vAvatar.setImageDrawable(null)
                vLevel.setImageDrawable(null)
            }
            vTip.text = row.tip
            vPraiseImg.setImageResource(if (row.isPraise == 0) R.mipmap.question_heart_normal else R.mipmap.question_heart_pressed)
            vPraiseCount.text = row.praiseNum.toString()
        }
    }
}
