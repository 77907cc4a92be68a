/*
 * Shows a read-only list of guide members that arrives as a JSON extra. onCreate sets up the
 * RecyclerView with a fade-in animator, thin divider lines and a vertical layout. It then parses
 * the "guideInfoList" extra into GuideInfo objects and passes them to GroupMemberAdapter.set. The
 * adapter keeps its own copy of the list and binds each row through ViewHolder.refresh, which
 * loads a circular avatar and the display name.
 */
package com.android.travelorange.business.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import jp.wasabeef.recyclerview.animators.FadeInAnimator

/**
 * 群成员列表
 */
class GroupMemberListReadonlyActivity: BaseActivity() {

    private class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Both fields are only filled by refresh, so reading pi before the first bind throws.
         */
        lateinit var pi: GuideInfo
        var pos: Int = 0

        private val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
        private val vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)

        fun refresh(guideInfo: GuideInfo, position: Int) {
            this.pi = guideInfo
            this.pos = position

            // The gray oval drawable is passed along with the circle option for the avatar load.
            pi.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            this.vDisplayName.text = pi.displayName()
        }
    }

    class GroupMemberAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val dataList = ArrayList<GuideInfo>()

        /**
         * Replaces the whole list and marks entries as selected. With no defaultSelected, every
         * entry is marked. Otherwise only entries whose userId matches one in defaultSelected are
         * marked, and the rest keep their current isSelect value. For example, a defaultSelected
         * of userId 7 marks only the members with userId 7.
         */
        fun set(stayInfoList: List<GuideInfo>,
                defaultSelected: List<GuideInfo> = ArrayList()) {
            dataList.clear()
            dataList.addAll(stayInfoList)
            if (defaultSelected.isEmpty()) {
                stayInfoList.forEach {
                    // This changes the GuideInfo objects the caller passed in, which are the same
                    // objects now held in dataList.
                    it.isSelect = true
                }
            } else {
                stayInfoList.forEach {
                    val uiId = it.userId
                    if (defaultSelected.any { it.userId == uiId }) {
                        it.isSelect = true
                    }
                }

            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_member_content_readonly, parent, false))

        /**
         * The cast holds because onCreateViewHolder creates only ViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount() = dataList.size
    }

    private lateinit var groupMemberAdapter: GroupMemberAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.group_member_list_readonly_activity)

        findViewById<RecyclerView>(R.id.vRecycler).apply {
            itemAnimator = FadeInAnimator()
            this.addItemDecoration(SpaceItemDecoration(context)
                .setSpace(0.5f)
                .setSpaceColor(compatGetColor(R.color.divide_line)))
            layoutManager = LinearLayoutManager(context)

            groupMemberAdapter = GroupMemberAdapter()
            adapter = groupMemberAdapter
        }

        // The !! throws if the starting intent did not put a "guideInfoList" string.
        val personInfoListJson = intent.getStringExtra("guideInfoList")!!
        val type = object : TypeToken<List<GuideInfo>>(){}.type
        val personInfoList:List<GuideInfo> = fromJson(personInfoListJson, type)

        // No defaultSelected is passed here, so set marks every member as selected.
        groupMemberAdapter.set(personInfoList)
    }
}
