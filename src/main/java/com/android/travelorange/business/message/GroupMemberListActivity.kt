/*
 * Lets the user pick members of a group and returns the picks to the caller. onCreate wires the
 * confirm menu, the select-all toggle and the list, reads the "groupId" extra, then requests the
 * group's tourist list. The response fills GroupMemberAdapter and preselects either the members
 * passed as JSON in the "defaultSelected" extra or everyone. The isSelect flag on each GuideInfo
 * is the shared state: row taps, the select-all toggle and the adapter's bulk methods all change
 * it, and the select-all label and the tip count are recomputed from it. Confirming returns the
 * selected members as JSON under "result".
 */
package com.android.travelorange.business.message

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetColor
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupMemberListActivity : BaseActivity() {

    /**
     * Assigned from the intent in onCreate before the request is made, so
     * requestQueryGroupMemberTouristList must not run before that assignment.
     */
    private lateinit var groupId : String

    /**
     * Selection is stored on the GuideInfo objects themselves, not in the adapter, so every method
     * here and every caller reading dataList sees the same flags.
     */
    class GroupMemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        val dataList = ArrayList<GuideInfo>()
        var cb : OnItemClickListener? = null

        interface OnItemClickListener{
            fun onItemClick(view : View, pi : GuideInfo, position: Int)
        }

        /**
         * Matching is by userId, not by object identity. For example, with members A, B, C and a
         * preset holding only B's userId, B is flagged; A and C keep whatever isSelect they
         * already had. With an empty preset, all of A, B and C are flagged. dataList holds the
         * same objects as stayInfoList, so the flags set below are the ones the list shows.
         */
        fun set(stayInfoList : List<GuideInfo>, defaultSelected : List<GuideInfo> = ArrayList()){
            dataList.clear()
            dataList.addAll(stayInfoList)

            if(defaultSelected.isEmpty()){
                stayInfoList.forEach {
                    it.isSelect = true
                }
            }else{
                stayInfoList.forEach {
                    val uiId = it.userId
                    for(selected in defaultSelected){
                        if(selected.userId == uiId){
                            it.isSelect = true
                            break
                        }
                    }
                }
            }
            // A full refresh is needed because both the contents and the selection flags may have
            // changed.
            notifyDataSetChanged()
        }

        fun selectAll(){
            dataList.forEach {
                it.isSelect = true
            }
            notifyDataSetChanged()
        }

        fun unselectAll(){
            dataList.forEach {
                it.isSelect = false
            }
            notifyDataSetChanged()
        }

        /**
         * Returns true for an empty list too, since no unselected item can be found.
         */
        fun isAllSelected() = dataList.find { !it.isSelect } == null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.group_member_content, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }


        /**
         * Each holder is reused across positions; refresh rebinds pi and pos, so the click
         * listener always acts on the item currently shown.
         */
        private inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
            private val vDisplayName = itemView.findViewById<TextView>(R.id.vDisplayName)
            private val vAvatar = itemView.findViewById<ImageView>(R.id.vAvatar)
            private val vState = itemView.findViewById<ImageView>(R.id.vState)
            lateinit var pi : GuideInfo
            var pos : Int = 0

            init{
                itemView.setOnClickListener {
                    // The model is flipped before cb runs, so the activity's listener counts the
                    // new state. Only this row's checkbox is redrawn; no notify call is made.
                    pi.isSelect = !pi.isSelect
                    vState.setImageResource(pi.isSelect.takeIf { it }?.let { R.mipmap.checkbox_selected } ?: R.mipmap.checkbox_normal)
                    cb?.onItemClick(itemView, pi, pos)
                }
            }

            fun refresh(guideInfo: GuideInfo, position: Int) {
                pi = guideInfo
                pos = position
                pi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                vDisplayName.text = pi.displayName()
                vState.setImageResource(pi.isSelect.takeIf { it }?.let { R.mipmap.checkbox_selected } ?: R.mipmap.checkbox_normal)
            }
        }
    }

    /**
     * Assigned through the also block when the RecyclerView is set up in onCreate; the menu and
     * select-all click handlers read it later.
     */
    private lateinit var groupMemberAdapter : GroupMemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_member_list_activity)

        layTitle!!.vMenu!!.apply {
            setOnClickListener {
                // The confirm menu collects every flagged member across the whole list, not only
                // the visible rows.
                val selected = groupMemberAdapter.dataList.filter {
                    it.isSelect
                }

                when{
                    // An empty pick is refused with an error message, and the screen stays open.
                    selected.isEmpty() ->{
                        Candy.sneakerError(this@GroupMemberListActivity, "请勾选至少1位团成员")
                    }
                    else ->{
                        // The selection is serialised to JSON so the caller can parse it back, as
                        // the "defaultSelected" extra is parsed below.
                        this@GroupMemberListActivity.setResultAndFinish(arrayOf("result"), arrayOf(this@GroupMemberListActivity.toJson(selected)))
                    }
                }

            }
        }

        findViewById<TextView>(R.id.laySelectAll).apply {
            // The ripple background is only applied on API 21 and above; older devices keep the
            // layout's background.
            if(Build.VERSION.SDK_INT >= 21){
                setBackgroundResource(R.drawable.b_white_ripple)
            }
            setOnClickListener {
                // Acts as a toggle: when every member is already selected it clears them all,
                // otherwise it selects them all, including when only some are unselected.
                if(groupMemberAdapter.isAllSelected()){
                    groupMemberAdapter.unselectAll()
                    notifySelectAllStateChanged(false)
                }else{
                    groupMemberAdapter.selectAll()
                    notifySelectAllStateChanged(true)
                }
            }
        }

        findViewById<RecyclerView>(R.id.vRecycler).apply {
            itemAnimator = FadeInAnimator()
            addItemDecoration(SpaceItemDecoration(context).setSpace(0.5F).setSpaceColor(compatGetColor(R.color.divide_line)))
            layoutManager = LinearLayoutManager(context)
            // The adapter is built with its row listener attached, then stored in
            // groupMemberAdapter by also, so the listener's later reads of groupMemberAdapter find
            // this same instance.
            adapter = GroupMemberAdapter().apply {
                cb = object : GroupMemberAdapter.OnItemClickListener{
                    override fun onItemClick(view: View, pi: GuideInfo, position: Int) {
                        // After a row tap, the select-all state is recomputed from all flags. For
                        // example, unticking one of three members makes it false.
                        notifySelectAllStateChanged(groupMemberAdapter.isAllSelected())
                        this@GroupMemberListActivity.findViewById<TextView>(R.id.vTip).text = "请选择团成员(" + groupMemberAdapter.dataList.filter {
                            it.isSelect
                        }.size + ')'
                    }
                }
            }.also { groupMemberAdapter = it }
        }

        groupId = intent.getStringExtra("groupId")

        requestQueryGroupMemberTouristList()
    }

    private fun requestQueryGroupMemberTouristList() {
        requester().queryGroupMemberTouristList(groupId)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<GuideInfo, GuideInfo>(){
                    override fun onSuccess(o: GuideInfo) {
                        val defaultSelected = ArrayList<GuideInfo>()
                        // When the extra is absent, defaultSelected stays empty and set() selects
                        // every member.
                        intent.getStringExtra("defaultSelected")?.also{
                            defaultSelected.addAll(it.fromJson<List<GuideInfo>>(it, object : TypeToken<List<GuideInfo>>() {}.type))
                        }

                        groupMemberAdapter.set(o.visitorList, defaultSelected)
                        // The select-all checkbox starts checked when set() left every member
                        // selected, which is always so when no preset was passed.
                        notifySelectAllStateChanged(groupMemberAdapter.isAllSelected())
                        // The tip shows how many members set() actually selected.
                        findViewById<TextView>(R.id.vTip).text = "请选择团成员(" + groupMemberAdapter.dataList.filter { it.isSelect }.size + ')'
                    }
                }.ui(ReqUi().fadeIn(findViewById<LinearLayout>(R.id.layContent))))
    }

    /**
     * 设置全选按钮的状态
     */
    private fun notifySelectAllStateChanged(selectedAll: Boolean) {
        // Only the right-hand compound drawable is set; the left, top and bottom positions are
        // cleared to null.
        findViewById<TextView>(R.id.laySelectAll).setCompoundDrawables(null, null, compatGetDrawable(selectedAll.takeIf { it }?.let { R.mipmap.checkbox_selected } ?: R.mipmap.checkbox_normal), null)
        findViewById<TextView>(R.id.laySelectAll).text = selectedAll.takeIf { it }?.let { "取消全选" } ?: "全选"
        findViewById<TextView>(R.id.vTip).text = "请选择团成员(" + groupMemberAdapter.dataList.filter {
            it.isSelect
        }.size + ')'
    }
}
