/*
 * Shows arena entries in a two-column grid with a blue background inside a vlayout
 * DelegateAdapter, and lets the user open an entry's detail screen or toggle a praise or tread
 * vote on it. The list is filled with set or add, and refresh patches the vote fields of an item
 * already held. Each ViewHolder binds one item in refresh and keeps it in ai. Its click listeners,
 * attached once at creation, read ai when clicked, send the vote request, and on success change
 * that item and redraw the row only while the row still shows it.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.android.travelorange.App
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ArenaInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetColor
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.convertDpToPx
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.zeroTrim
import com.garbelor.guide.question.R

class QaArenaAdapter:DelegateAdapter.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Built once and returned from onCreateLayoutHelper, so the grid's settings live here: two
     * columns, 12dp used both as the gap between columns and as left and right padding, 10dp
     * between rows, and no top or bottom padding.
     */
    val layoutHelper = GridLayoutHelper(2).apply {
        setAutoExpand(false)
        val padding=convertDpToPx(12f)
        setHGap(padding)
        setVGap(convertDpToPx(10f))
        setBgColor(compatGetColor(R.color.blue_47A2FB))
        setPadding(padding,0,padding,0)
    }
    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    private val dataList = mutableListOf<ArenaInfo>()
    /**
     * Replaces the whole list and redraws everything; an empty sourceList leaves the grid with no
     * cells.
     */
    fun set(sourceList: List<ArenaInfo>) {
        dataList.clear()
        dataList.addAll(sourceList)
        notifyDataSetChanged()
    }

    fun add(sourceList: List<ArenaInfo>) {
        // The old size is read before appending so the notified range starts at the first new
        // item, e.g. 4 items plus 3 new gives notifyItemRangeInserted(4, 3).
        val start = dataList.size
        dataList.addAll(sourceList)
        notifyItemRangeInserted(start, sourceList.size)
    }

    /**
     * Matches on id, takes the first match only, and copies just the four vote fields, ignoring
     * every other field of source. The held object is changed in place, so a holder bound to it
     * sees the new values. Nothing happens when no item has that id.
     */
    fun refresh(source: ArenaInfo) {
        val item = dataList.firstOrNull { source.id == it.id }
        item?.let {
            dataList.indexOf(it).takeIf{ pos->
                pos >= 0
            }?.let {pos ->
                it.praiseNum=source.praiseNum
                it.isPraise=source.isPraise
                it.treadNum=source.treadNum
                it.isTread=source.isTread
                notifyItemChanged(pos)
            }
        }
    }

    override fun getItemCount(): Int {
        return dataList.count()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.qa_arena_list_content, parent, false)
        return ViewHolder(view)
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position], position)
    }
    /**
     * Looks up its views once per inflated row and is reused for many positions, so refresh must
     * set every view on each bind.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vAvatar: ImageView= itemView.findViewById(R.id.vAvatar)
        private val vDisplayName: TextView=itemView.findViewById(R.id.vDisplayName)
        private val vLevel: ImageView=itemView.findViewById(R.id.vLevel)
        private val vContent:TextView=itemView.findViewById(R.id.vContent)
        val vPraiseCount=itemView.findViewById<TextView>(R.id.vPraiseCount)
        val vTreadCount=itemView.findViewById<TextView>(R.id.vTreadCount)
        private val vState=itemView.findViewById<ImageView>(R.id.vState)
        /**
         * The click listeners are set once in init and read this field when clicked, so they act
         * on whichever item was bound last. A vote's answer updates the item that was clicked,
         * the same object held in dataList, so the change also shows when the row is rebound; the
         * row's views change only while the holder still shows that item.
         */
        lateinit var ai: ArenaInfo
        var pos=-1
        init {
            // The detail screen gets the bound item serialized to JSON under the key "arenaInfo",
            // taken from ai at click time.
            itemView.setOnClickListener {
                itemView.startActivity(QaArenaDetailActivity::class.java,
                        mapOf("arenaInfo" to itemView.toJson(ai)))
            }
            vPraiseCount.setOnClickListener {
                // The item is captured here so the success callback changes the clicked item even
                // if the holder has been rebound before the reply arrives.
                val item = ai
                // Votes on one's own arena are refused before any request. An arena without
                // userObj has no known owner, and the current user may be absent.
                if (ai.userObj?.let { it.userId==App.get().currentUser?.userId } == true){
                    vPraiseCount.toast2("不能对自己的擂台点赞")
                    return@setOnClickListener
                }
                // The second argument to praiseArena is 1 when the item is not yet praised and 2
                // when it is, so each click flips the state. The third argument is 1 for this
                // praise button and 2 for the tread button.
                if (ai.isPraise != 1) {
                    requester(vPraiseCount).praiseArena(ai.id, 1, 1).requestSchedulers().attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.isPraise = 1
                                    item.praiseNum += 1
                                    // Counts never go below zero, e.g. a praiseNum of 0 that is
                                    // unpraised would become -1 and is set back to 0.
                                    if (item.praiseNum<0){
                                        item.praiseNum=0
                                    }
                                    // Identity comparison: a holder rebound to another item leaves
                                    // its views alone, while the item itself is already updated
                                    // above.
                                    if (ai !== item) return
                                    vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_pressed), null, null, null)
                                    // A zero count shows as empty text, the same rule refresh
                                    // uses.
                                    if (item.praiseNum != 0) {
                                        vPraiseCount.text = item.praiseNum.toString()
                                    }else{
                                        vPraiseCount.text=""
                                    }
                                }

                            }.ui(ReqUi().toast2()))
                } else {
                    requester(vPraiseCount).praiseArena(ai.id, 2, 1).requestSchedulers().attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.isPraise=0
                                    item.praiseNum -=1
                                    if (item.praiseNum<0){
                                        item.praiseNum=0
                                    }
                                    if (ai !== item) return
                                    vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_normal), null, null, null)
                                    if (item.praiseNum != 0) {
                                        vPraiseCount.text = item.praiseNum.toString()
                                    }else{
                                        vPraiseCount.text=""
                                    }
                                }
                            }.ui(ReqUi().toast2()))
                }
            }
            // Mirrors the praise button for tread votes. Praise and tread are kept apart here: a
            // success on one never changes the other's state or count.
            vTreadCount.setOnClickListener {
                val item = ai
                if (ai.userObj?.let { it.userId==App.get().currentUser?.userId } == true){
                    vTreadCount.toast2("不能对自己的擂台点踩")
                    return@setOnClickListener
                }
                // isTread decides between praiseArena(id, 1, 2) and praiseArena(id, 2, 2) in the
                // same way the praise button uses isPraise.
                if (ai.isTread != 1) {
                    requester(vTreadCount).praiseArena(ai.id, 1, 2).requestSchedulers().attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.isTread = 1
                                    item.treadNum += 1
                                    if (item.treadNum<0){
                                        item.treadNum=0
                                    }
                                    if (ai !== item) return
                                    vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_pressed), null, null, null)
                                    if (item.treadNum != 0) {
                                        vTreadCount.text = item.treadNum.toString()
                                    }else{
                                        vTreadCount.text=""
                                    }
                                }

                            }.ui(ReqUi().toast2()))
                } else {
                    requester(vTreadCount).praiseArena(ai.id, 2, 2).requestSchedulers().attach(itemView)
                            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    item.isTread=0
                                    item.treadNum -=1
                                    if (item.treadNum<0){
                                        item.treadNum=0
                                    }
                                    if (ai !== item) return
                                    vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_normal), null, null, null)
                                    if (item.treadNum != 0) {
                                        vTreadCount.text = item.treadNum.toString()
                                    }else{
                                        vTreadCount.text=""
                                    }
                                }
                            }.ui(ReqUi().toast2()))
                }
            }
        }

        /**
         * Binds one item. Each view is set in both branches of every check, because a reused
         * holder would otherwise keep values from the item it showed before.
         */
        @SuppressLint("SetTextI18n")
        fun refresh(arenaInfo: ArenaInfo, position: Int) {
            ai=arenaInfo
            pos=position
            // The result badge shows only when isEnd is 1, and which image appears depends on
            // isChallenger being 1.
            if (ai.isEnd==1){
                vState.visibility=View.VISIBLE
                if (ai.isChallenger==1){
                    vState.setImageResource(R.mipmap.question_arena_result_success_1)
                }else{
                    vState.setImageResource(R.mipmap.question_arena_result_success_2)
                }
            }else{
                vState.visibility=View.GONE
            }
            // INVISIBLE rather than GONE, so an item with id -1 still takes its cell in the grid
            // but draws nothing.
            if (ai.id==-1L){
                itemView.visibility=View.INVISIBLE
            }else{
                itemView.visibility=View.VISIBLE
            }
            // The first line shows orangeMoney passed through zeroTrim, and the second line shows
            // the slogan.
            vContent.text="赏金：${ai.orangeMoney.zeroTrim()}桔瓣\n${ai.slogan}"
            // When userObj is null, the name, avatar and level are cleared to a placeholder state,
            // so a recycled row does not show the previous user.
            ai.userObj?.run{
                vDisplayName.text=this.displayName()
                asImageInto(this.icon,vAvatar,GlideOptions.Circle,R.drawable.b_gray_e3e3e3_oval)
                // lvArena turns challengerScore into an index, and that index picks the level icon
                // from lvArenaDisplay2.
                vLevel.setImageResource(SelfKnowledgeInfo.lvArenaDisplay2[SelfKnowledgeInfo.lvArena(this.challengerScore)])
            }?:run{
                vDisplayName.text=""
                vAvatar.setImageResource(R.drawable.b_gray_e3e3e3_oval)
                vLevel.setImageDrawable(null)
            }
            // The icon reflects the stored isPraise flag, so a vote that finished while the row
            // was off screen shows once it is rebound.
            if (ai.isPraise==1){
                vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_pressed), null, null, null)
            }else{
                vPraiseCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_praise_normal), null, null, null)
            }
            if (ai.isTread==1){
                vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_pressed), null, null, null)
            }else{
                vTreadCount.setCompoundDrawables(compatGetDrawable(R.mipmap.question_tread_normal), null, null, null)
            }
            if (ai.praiseNum!=0){
                vPraiseCount.text=ai.praiseNum.toString()
            }else{
                vPraiseCount.text=""
            }
            if (ai.treadNum!=0){
                vTreadCount.text=ai.treadNum.toString()
            }else{
                vTreadCount.text=""
            }
        }
    }
}
