/*
 * Home screen for a multi-person live group. onCreate parses a LiveGroupInfo from the JSON string
 * extra "liveGroupInfo" into a lateinit field. It then wires the enter button and the tiles for
 * earnings, invitations, members, activity, narrator evaluation, evaluation and settings to their
 * screens. Each of those screens is started without extras.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.resp.LiveGroupInfo
import com.android.travelorange.fromJson
import com.android.travelorange.startActivity
import com.garbelor.guide.question.R

/**
 * 多人直播主页
 */
class LiveGroupActivity : BaseActivity() {

    /**
     * This is lateinit, so reading it before onCreate finishes throws
     * UninitializedPropertyAccessException.
     */
    lateinit var liveGroupInfo: LiveGroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_activity)

        // The launching intent must carry the "liveGroupInfo" extra as JSON. Parsing runs before
        // any listener is set, so it has to succeed before the screen becomes interactive.
        liveGroupInfo = fromJson(intent.getStringExtra("liveGroupInfo"), LiveGroupInfo::class.java)
        // Entering the room skips any login check, unlike the reminder screens.
        findViewById<TextView>(R.id.vEnter).setOnClickListener {
            startActivity(LiveRoomGuideActivity::class.java)
        }
        findViewById<ConstraintLayout>(R.id.layEarning).setOnClickListener {
            startActivity(LiveGroupEarningActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layTrip).setOnClickListener {
        }
        findViewById<LinearLayout>(R.id.layInvite).setOnClickListener {
            startActivity(LiveGroupInvitationActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layMember).setOnClickListener {
            startActivity(LiveGroupMemberActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layActive).setOnClickListener {
            startActivity(LiveGroupActiveActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layEvaluateNarrator).setOnClickListener {
            startActivity(LiveGroupNarratorEvaluationActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.layEvaluate).setOnClickListener {
            startActivity(LiveGroupEvaluationActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.laySettings).setOnClickListener {
            startActivity(LiveGroupSettingActivity::class.java)
        }
    }
}
