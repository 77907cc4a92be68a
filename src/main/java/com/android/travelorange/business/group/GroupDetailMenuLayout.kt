/*
 * Inflates a menu of three clickable areas for one group: group chat, trip details and a dialog
 * with more options. Every click handler reads groupInfo at the moment of the tap, so the owner
 * must assign it before the user can tap anything, and any later reassignment is picked up by the
 * next tap. The chat and trip actions log an analytics event before starting an Activity.
 */
package com.android.travelorange.business.group

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.business.message.chat.ConversationActivity
import com.android.travelorange.business.trip.TripDetailActivity
import com.android.travelorange.business.trip.TripDetailImageActivity
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.garbelor.guide.question.R

import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.group_detail_menu_layout.view.*

class GroupDetailMenuLayout(context: Context, attrs: AttributeSet)
    : RelativeLayout(context, attrs) {

    // Stays unassigned until the host sets it; a tap before that throws
    // UninitializedPropertyAccessException.
    lateinit var groupInfo: GroupInfo

    init {
        LayoutInflater.from(context).inflate(R.layout.group_detail_menu_layout, this)
        layGroupChat.run {
            // The ripple drawable is applied only on Lollipop and later; older versions keep the
            // background set by the layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundResource(R.drawable.b_black_ripple)
            }
            setOnClickListener {
                analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("群聊天"))
                // The conversation type is passed as the enum constant's name string, along with
                // the group's id and name.
                startActivity(ConversationActivity::class.java, mapOf(
                        "targetId" to groupInfo.groupId,
                        "conversationType" to Conversation.ConversationType.GROUP.name,
                        "conversationTitle" to groupInfo.groupName
                ))
            }
        }
        layGroupTrip.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundResource(R.drawable.b_black_ripple)
            }
            setOnClickListener {
                // The trip type picks the screen: text trips open TripDetailActivity and image
                // trips open TripDetailImageActivity, both with groupInfo as JSON and "edit" as
                // the string "true". Any other type does nothing and logs no event.
                when (groupInfo.travelType) {
                    GroupInfo.TRIP_TYPE_TEXT -> {
                        analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("查看行程"))
                        startActivity(TripDetailActivity::class.java, mapOf(
                                "groupInfo" to toJson(
                                        groupInfo
                                ),
                                "edit" to "true"
                        ))
                    }
                    GroupInfo.TRIP_TYPE_IMAGE -> {
                        analyticsOnEvent("main_group_operating_id", arrayOf("operating"), arrayOf("查看行程"))
                        startActivity(TripDetailImageActivity::class.java, mapOf(
                                "groupInfo" to toJson(
                                        groupInfo
                                ),
                                "edit" to "true"
                        ))
                    }
                    else -> {
                    }
                }
            }
        }

        layGroupMore.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundResource(R.drawable.b_black_ripple)
            }
            setOnClickListener {
                // A new dialog is built on every tap and carries the current groupInfo.
                GroupDetailMenuDialog.Builder(context)
                        .setGroupInfo(groupInfo)
                        .create()
                        .show()
            }
        }
    }
}
