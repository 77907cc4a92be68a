/*
 * Draws a horizontal strip that summarises which members have read or voted on a group message.
 * The strip holds up to seven circular avatars, an optional more icon and a count label, or a
 * single placeholder label when the list is empty. set and setVote follow the same steps and
 * differ only in source type, label text, avatar margins and label sizing. Each call clears the
 * earlier children and replaces the click listener, which opens a read-only member list with every
 * entry serialised to JSON.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.MsgContentMemberInfo
import com.android.travelorange.api.resp.MsgVoteMemberInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.message.GroupMemberListReadonlyActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

class GroupMsg1DetailReadedMemberLayout : LinearLayout {

    /**
     * Caps how many avatars are drawn; members beyond the cap appear only through the more icon
     * and the total in the label.
     */
    private val MAX_DISPLAY_COUNT = 7

    /**
     * Runs before any set call, so the padding and vertical centering apply to both the
     * placeholder label and the avatar row.
     */
    init {
        orientation = HORIZONTAL
        val space = resources.getDimensionPixelSize(R.dimen.edge)
        setPadding(space,0,space,0)
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Only the attribute-set constructor exists, so creating this view needs an AttributeSet.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    @SuppressLint("InflateParams")
    fun set(sourceList: List<MsgContentMemberInfo>){
        // Clearing first lets the method run again on refresh without stacking old avatars and
        // labels.
        removeAllViewsInLayout()
        // Same as min(size, 7): a list of 10 gives 7 and a list of 3 gives 3.
        val displayCount = if (sourceList.size > MAX_DISPLAY_COUNT) MAX_DISPLAY_COUNT else sourceList.size
        // For an empty list only the placeholder label is added, but the click listener below is
        // still attached.
        if (displayCount == 0){
            val vT = TextView(context)
            val space = vT.resources.getDimensionPixelSize(R.dimen.edge)
            vT.setPadding(0,space / 2,space,space / 2)
            vT.textSize = 14f
            vT.gravity = Gravity.CENTER_VERTICAL
            vT.minHeight = vT.convertDpToPx(37f)
            vT.setTextColor(vT.compatGetColor(R.color.sub))
            vT.text = "暂无游客阅读"
            addView(vT)
        } else {
            val size = convertDpToPx(25f)
            // One LayoutParams instance is shared by every avatar and the more icon, so all of
            // them get the same 25dp square and margins.
            val lpAvatar = LayoutParams(size, size)
            val marginSpace = lpAvatar.convertDpToPx(6f)
            lpAvatar.setMargins(0, marginSpace, marginSpace, marginSpace)

            for (i in 0 until displayCount) {
                val vAvatar = ImageView(context)
                vAvatar.layoutParams = lpAvatar
                val guide = sourceList[i]
                guide.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                addView(vAvatar)
            }

            // The label counts the full list, not displayCount; 10 members give seven avatars, the
            // more icon and 等10人已阅读, while 3 members give three avatars and 3人已阅读.
            var tip = "${sourceList.size}人已阅读"
            if (sourceList.size > displayCount) {
                val vMore = ImageView(context)
                vMore.layoutParams = lpAvatar
                vMore.setImageResource(R.mipmap.group_msg_1_detail_member_more)
                addView(vMore)
                tip = "等$tip"
            }

            val vTip = TextView(context)
            val space = vTip.resources.getDimensionPixelSize(R.dimen.edge)
            vTip.setPadding(space,space / 2,space,space / 2)
            vTip.textSize = 14f
            vTip.minHeight = vTip.convertDpToPx(37f)
            vTip.setTextColor(vTip.compatGetColor(R.color.sub))
            vTip.text = tip
            addView(vTip)
        }
        // The listener is rebuilt on each call and captures sourceList, so the opened screen lists
        // every member, including those not drawn as avatars.
        setOnClickListener {
            val guideInfoList : MutableList<GuideInfo> = ArrayList()
            sourceList.forEach {
                val guide = GuideInfo()
                guide.icon = it.icon
                guide.nickName = it.nickName
                guideInfoList.add(guide)
            }
            // Only icon and nickName are copied into each GuideInfo, and the list is passed as a
            // JSON string under the guideInfoList key.
            startActivity(GroupMemberListReadonlyActivity::class.java, mapOf("guideInfoList" to toJson(guideInfoList)))
        }
    }

    @SuppressLint("InflateParams")
    fun setVote(sourceList: List<MsgVoteMemberInfo>){
        removeAllViewsInLayout()
        val displayCount = if (sourceList.size > MAX_DISPLAY_COUNT) MAX_DISPLAY_COUNT else sourceList.size
        if (displayCount == 0){
            val vT = TextView(context)
            val space = vT.resources.getDimensionPixelSize(R.dimen.edge)
            vT.setPadding(0,space / 2,space,space / 2)
            vT.textSize = 14f
            vT.setTextColor(vT.compatGetColor(R.color.sub))
            vT.text = "暂无游客投票"
            addView(vT)
        } else {
            val size = convertDpToPx(25f)
            val lpAvatar = LayoutParams(size, size)
            val marginSpace = lpAvatar.convertDpToPx(3f)
            lpAvatar.setMargins(0, 0, marginSpace, 0)

            for (i in 0 until displayCount) {
                val vAvatar = ImageView(context)
                vAvatar.layoutParams = lpAvatar
                val guide = sourceList[i]
                guide.icon.asImageInto(vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
                addView(vAvatar)
            }

            // With 8 voters this gives seven avatars, the more icon and the label 等8人已投票.
            var tip = "${sourceList.size}人已投票"
            if (sourceList.size > displayCount) {
                val vMore = ImageView(context)
                vMore.layoutParams = lpAvatar
                vMore.setImageResource(R.mipmap.group_msg_1_detail_member_more)
                addView(vMore)
                tip = "等$tip"
            }

            val vTip = TextView(context)
            val space = vTip.resources.getDimensionPixelSize(R.dimen.edge)
            vTip.setPadding(space,space / 2,space,space / 2)
            vTip.textSize = 14f
            vTip.setTextColor(vTip.compatGetColor(R.color.sub))
            vTip.text = tip
            addView(vTip)
        }
        setOnClickListener {
            val guideInfoList : MutableList<GuideInfo> = ArrayList()
            sourceList.forEach {
                val guide = GuideInfo()
                guide.icon = it.icon
                guide.nickName = it.nickName
                guideInfoList.add(guide)
            }
            startActivity(GroupMemberListReadonlyActivity::class.java, mapOf("guideInfoList" to toJson(guideInfoList)))
        }
    }

}
