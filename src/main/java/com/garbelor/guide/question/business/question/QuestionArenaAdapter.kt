/*
 * Shows arena entries as cards in a two-column vlayout grid: avatar, name, level badge, result
 * stamp, bounty text and praise/tread counters. set, add and refresh change the shared dataList
 * and send the matching RecyclerView notification. onBindViewHolder passes each entry to
 * ViewHolder.refresh, which paints the card. The holder's click listeners open the detail screen
 * or call praiseArena. On success they change the same ArenaInfo object held in dataList, so a
 * later rebind shows the new counts. They repaint the views only if the holder still shows that
 * object.
 */
package com.garbelor.guide.question.business.question

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.garbelor.guide.question.App
import com.garbelor.guide.question.R
import com.garbelor.guide.question.activity
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ArenaInfo
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.compatGetColor
import com.garbelor.guide.question.compatGetDrawable
import com.garbelor.guide.question.convertDpToPx
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.toJson
import com.garbelor.guide.question.toast2
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.zeroTrim
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

class QuestionArenaAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {

    /* 布局 */

    val layoutHelper = GridLayoutHelper(2).apply {
        // With auto expand off, a final row holding a single item keeps it at one column width
        // instead of stretching it across both.
        setAutoExpand(false)
        // The same 12dp value serves as the gap between columns and as the left and right padding,
        // so the outer margins match the inner gap.
        val internalSpace = convertDpToPx(12f)
        setHGap(internalSpace)
        setVGap(convertDpToPx(10f))
        setBgColor(compatGetColor(R.color.colorPrimaryBlue))
        setPadding(internalSpace, 0, internalSpace, 0)
    }

    /* 数据 */

    private val dataList = ArrayList<ArenaInfo>()

    /* 方法 */

    fun set(sourceList: List<ArenaInfo>) {
        // Clearing first means repeated calls replace the list rather than adding to it, and the
        // full-data notification redraws every card.
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    fun add(sourceList: List<ArenaInfo>) {
        dataList.addAll(sourceList)
        // The inserted range starts at the old size. For example, 4 items plus 3 new ones gives
        // size 7, so the range starts at 7 - 3 = 4 with count 3. An empty sourceList notifies a
        // zero-length range.
        notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
    }

    fun refresh(source: ArenaInfo) {
        // Matches on id and takes only the first match. Only the praise and tread fields are
        // copied into the existing object, so other fields of source are ignored. An id not in the
        // list changes nothing.
        dataList.firstOrNull { source.id == it.id }?.let { item ->
            val idx = dataList.indexOf(item)
            if (idx >= 0) {
                item.praiseNum = source.praiseNum
                item.setPraise(source.isPraise)
                item.treadNum = source.treadNum
                item.setTread(source.isTread)
                notifyItemChanged(idx)
            }
        }
    }

    /* Delegate */

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    /**
     * The count comes straight from dataList, so it stays correct only if every change to the list
     * goes through the methods above with their notifications.
     */
    override fun getItemCount(): Int = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.question_arena_list_content, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder is the only place holders are made, and it
        // always returns this ViewHolder.
        holder as ViewHolder
        val o = dataList[position]
        holder.refresh(o, position)
    }

    /**
     * Holds the views of one card. Holders are recycled, so ai and pos change with each bind while
     * the listeners set in init stay the same.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // 控件
        private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
        private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
        private val vLevel = itemView.findViewById<ImageView>(R.id.vLevel)
        private val vContent = itemView.findViewById<TextView>(R.id.vContent)
        /**
         * These two are internal, not private, unlike the other views.
         */
        internal val vPraiseCount = itemView.findViewById<TextView>(R.id.vPraiseCount)
        internal val vTreadCount = itemView.findViewById<TextView>(R.id.vTreadCount)
        private val vState = itemView.findViewById<ImageView>(R.id.vState)

        // 数据
        lateinit var ai: ArenaInfo
        var pos: Int = -1

        /**
         * The listeners are attached once per holder and read ai when clicked, so they always act
         * on the entry currently bound. ai is lateinit, so a click before the first refresh would
         * throw.
         */
        init {
            itemView.setOnClickListener {
                // The detail screen receives the whole entry serialized as JSON under the key
                // "arenaInfo".
                startActivity(itemView, QuestionArenaDetailActivity::class.java, mapOf("arenaInfo" to ai.toJson()))
            }
            vPraiseCount.setOnClickListener {
                // Capturing the entry here lets the callback update the entry that was clicked,
                // even if the holder has been rebound to another entry before the response
                // arrives.
                val item = ai
                // the owner of an arena may not praise it
                if (ai.userObj?.userId != App.get().currentUser!!.userId) {
                    // Any isPraise value other than 1 counts as not praised, so this call passes 1
                    // and marks the entry praised. The else branch passes 2 and clears the mark.
                    if (ai.isPraise != 1) {
                        activity(vPraiseCount)?.let {
                            ApiServiceImpl.get().praiseArena(it as RxAppCompatActivity, ai.id, 1, 1, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.setPraise(1)
                                    item.praiseNum++
                                    if (item.praiseNum < 0) item.praiseNum = 0
                                    // This identity check skips the view update once the holder
                                    // shows a different entry. The model change above still shows
                                    // when that entry is bound again.
                                    if (ai !== item) return
                                    val d = compatGetDrawable(R.mipmap.question_praise_pressed)
                                    vPraiseCount.setCompoundDrawables(d, null, null, null)
                                    // A zero count shows as empty text, as in refresh.
                                    if (item.praiseNum != 0) {
                                        vPraiseCount.text = "${item.praiseNum}"
                                    } else {
                                        vPraiseCount.text = ""
                                    }
                                }
                            }.toast2())
                        }
                    } else {
                        activity(vPraiseCount)?.let {
                            ApiServiceImpl.get().praiseArena(it as RxAppCompatActivity, ai.id, 2, 1, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.setPraise(0)
                                    // Removing a praise decrements the count, and the next line
                                    // clamps it at zero in case the count was already 0.
                                    item.praiseNum--
                                    if (item.praiseNum < 0) item.praiseNum = 0
                                    if (ai !== item) return
                                    val d = compatGetDrawable(R.mipmap.question_praise_normal)
                                    vPraiseCount.setCompoundDrawables(d, null, null, null)
                                    if (item.praiseNum != 0) {
                                        vPraiseCount.text = "${item.praiseNum}"
                                    } else {
                                        vPraiseCount.text = ""
                                    }
                                }
                            }.toast2())
                        }
                    }
                } else {
                    // Only a toast is shown here; no request is sent.
                    toast2("不能对自己的擂台点赞")
                }
            }
            // Mirrors the praise listener, but passes 2 as the last praiseArena argument and
            // updates the tread fields and icons.
            vTreadCount.setOnClickListener {
                val item = ai
                // the owner of an arena may not tread it
                if (ai.userObj?.userId != App.get().currentUser!!.userId) {
                    if (ai.isTread != 1) {
                        activity(vTreadCount)?.let {
                            ApiServiceImpl.get().praiseArena(it as RxAppCompatActivity, ai.id, 1, 2, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.setTread(1)
                                    item.treadNum++
                                    if (item.treadNum < 0) item.treadNum = 0
                                    if (ai !== item) return
                                    val d = compatGetDrawable(R.mipmap.question_tread_pressed)
                                    vTreadCount.setCompoundDrawables(d, null, null, null)
                                    if (item.treadNum != 0) {
                                        vTreadCount.text = "${item.treadNum}"
                                    } else {
                                        vTreadCount.text = ""
                                    }
                                }
                            }.toast2())
                        }
                    } else {
                        activity(vTreadCount)?.let {
                            ApiServiceImpl.get().praiseArena(it as RxAppCompatActivity, ai.id, 2, 2, object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.setTread(0)
                                    item.treadNum--
                                    if (item.treadNum < 0) item.treadNum = 0
                                    if (ai !== item) return
                                    val d = compatGetDrawable(R.mipmap.question_tread_normal)
                                    vTreadCount.setCompoundDrawables(d, null, null, null)
                                    if (item.treadNum != 0) {
                                        vTreadCount.text = "${item.treadNum}"
                                    } else {
                                        vTreadCount.text = ""
                                    }
                                }
                            }.toast2())
                        }
                    }
                } else {
                    // Only a toast is shown here; no request is sent.
                    toast2("不能对自己的擂台点踩")
                }
            }
        }

        /**
         * Every view is set on each call because recycled holders would otherwise keep the
         * previous entry's state.
         */
        fun refresh(arenaInfo: ArenaInfo, position: Int) {
            this.ai = arenaInfo
            this.pos = position
            if(ai.isEnd == 1) {
                vState.visibility = View.VISIBLE
                // For an ended arena, isChallenger equal to 1 selects the first result image; any
                // other value selects the second.
                vState.setImageResource(if(ai.isChallenger == 1) R.mipmap.question_arena_result_success_1
                else R.mipmap.question_arena_result_success_2)
            } else {
                vState.visibility = View.GONE
            }
            // An entry with id -1 is made INVISIBLE, not GONE, so it keeps its grid cell while
            // showing nothing.
            if(ai.id == -1L) {
                itemView.visibility = View.INVISIBLE
            } else {
                itemView.visibility = View.VISIBLE
            }
            // The bounty goes on the first line and the slogan on the second.
            vContent.text = "赏金："+"${ai.orangeMoney.zeroTrim()}桔瓣\n${ai.slogan}"
            // When userObj is null, the name, avatar and level views are left as they were.
            ai.userObj?.let {
                vDisplayName.text = it.displayName()
                asImageInto(it.icon, vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3d3_oval)
                // The challenger score is mapped to a level index by lvArena, and that index picks
                // the badge drawable from lvArenaDisplay2.
                vLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(it.challengerScore)])
            }
            if (ai.isPraise != 1) {
                val d = compatGetDrawable(R.mipmap.question_praise_normal)
                vPraiseCount.setCompoundDrawables(d, null, null, null)
            } else {
                val d = compatGetDrawable(R.mipmap.question_praise_pressed)
                vPraiseCount.setCompoundDrawables(d, null, null, null)
            }
            if (ai.isTread != 1) {
                val d = compatGetDrawable(R.mipmap.question_tread_normal)
                vTreadCount.setCompoundDrawables(d, null, null, null)
            } else {
                val d = compatGetDrawable(R.mipmap.question_tread_pressed)
                vTreadCount.setCompoundDrawables(d, null, null, null)
            }
            // A zero count is shown as empty text rather than "0"; the tread count below follows
            // the same rule.
            if (ai.praiseNum != 0) {
                vPraiseCount.text = "${ai.praiseNum}"
            } else {
                vPraiseCount.text = ""
            }
            if (ai.treadNum != 0) {
                vTreadCount.text = "${ai.treadNum}"
            } else {
                vTreadCount.text = ""
            }
        }

    }

}
