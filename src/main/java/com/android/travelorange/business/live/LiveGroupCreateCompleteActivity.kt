/*
 * Shows the invitation code and guidance text for a newly created live group, then moves on to the
 * group's own page. The group arrives as JSON in the "liveGroupInfo" intent extra and is parsed
 * into liveGroupInfo. Up to four characters of its identification code are spread over separate
 * code boxes. On submit, the same group is passed back out as JSON to LiveGroupActivity.
 */
package com.android.travelorange.business.live

import android.os.Bundle
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.resp.LiveGroupInfo
import com.android.travelorange.fromJson
import com.android.travelorange.startActivity
import com.android.travelorange.toJson
import com.binaryfork.spanny.Spanny
import com.garbelor.guide.question.R

class LiveGroupCreateCompleteActivity : BaseActivity() {

    lateinit var liveGroupInfo: LiveGroupInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.live_group_create_complete_activity)
        val liveGroupInfoStr = intent.getStringExtra("liveGroupInfo")
        // liveGroupInfo is lateinit, so this assignment must run before the submit click listener
        // reads it.
        liveGroupInfo = fromJson(liveGroupInfoStr, LiveGroupInfo::class.java)

        // Spread the first four characters of the invitation code over the code boxes
        val code = liveGroupInfo.identificationCode
        if (!code.isNullOrEmpty()) {
            // The isNullOrEmpty check guarantees at least one character, so substring(0, 1) stays
            // in range.
            findViewById<TextView>(R.id.vCode1).text = code?.substring(0, 1)
            // Each later box is filled only when the code is long enough. For example, "AB" fills
            // boxes 1 and 2 and leaves 3 and 4 with their layout text; characters past the fourth
            // are never shown.
            if (code!!.length > 1) {
                findViewById<TextView>(R.id.vCode2).text = code.substring(1, 2)
            }
            if (code.length > 2) {
                findViewById<TextView>(R.id.vCode3).text = code.substring(2, 3)
            }
            if (code.length > 3) {
                findViewById<TextView>(R.id.vCode4).text = code.substring(3, 4)
            }
        }

        // Spanny collects the paragraphs into one CharSequence, and each paragraph ends with a
        // blank line.
        val tip = Spanny()
        tip.append("请提示游客备好耳机设备\n\n")
        tip.append("该邀请码10分钟内开发有效。10分钟后如需要免费邀请其他成员，请至“团主页-邀请听众-邀请码”中重新开启邀请\n\n")
        tip.append("如需要请散客付费加入，可在“团主页-邀请听众-二维码”展示此二维码邀请加入\n\n")
        findViewById<TextView>(R.id.vTip).text = tip

        // The group is forwarded under the same "liveGroupInfo" key and JSON form this activity
        // read it from.
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            startActivity(LiveGroupActivity::class.java, mapOf("liveGroupInfo" to toJson(liveGroupInfo)))
        }
    }
}
