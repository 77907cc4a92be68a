/*
 * Shows a reminder about the guide's profile audit. It reads App.get().currentUser once in
 * onCreate. When there is no user, the guide card is hidden and the audit button gets no handler.
 * Otherwise the card is filled with the name, an audit badge, a round avatar, a summary line and
 * the familiar cities. The audit button then routes by the user's audit state at the moment of the
 * click.
 */
package com.android.travelorange.business.home

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.profile.AuditActivity
import com.android.travelorange.business.profile.AuditResultActivity
import com.android.travelorange.setDrawableRight
import com.android.travelorange.asImageInto
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

/**
 * 导游信息审核提醒
 */
class TipAuditActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tip_audit_activity)

        if (App.get().currentUser == null) {
            findViewById<ConstraintLayout>(R.id.layGuideInfo).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.layGuideInfo).visibility = View.VISIBLE
            val info = App.get().currentUser
            if (info != null) {
                findViewById<TextView>(R.id.vDisplayName).text = info.displayName()
                // Only STATUS_AUDITED gets the coloured badge; every other status, including
                // unknown codes, gets the gray one.
                findViewById<TextView>(R.id.vDisplayName).setDrawableRight(when (info.status) {
                    GuideInfo.STATUS_AUDITED -> R.mipmap.demand_ta_audit
                    else -> R.mipmap.demand_ta_audit_gray
                })
                info.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, null)
                var values1 = StringBuilder()
                // Gender 0 shows "女" and any other value shows "男". Optional parts are joined with
                // "·": gender 1, location L and tour time T give "男·L·T带团经验".
                values1.append(if (info.gender == 0) "女" else "男")
                if (!info.location.isNullOrEmpty()) {
                    values1.append("·").append(info.location)
                }
                if (!info.tourTime().isNullOrEmpty()) {
                    values1.append("·").append(info.tourTime()).append("带团经验")
                }
                findViewById<TextView>(R.id.vValue1).text = values1.toString()
                // When familiar is null, vValue2 keeps its layout text. Otherwise each city name
                // is followed by a space, so the text ends with a trailing space.
                if (info.familiar != null) {
                    var values2 = StringBuilder()
                    for (i in info.familiar!!) {
                        values2.append(i.cityName).append(" ")
                    }
                    findViewById<TextView>(R.id.vValue2).text = "熟悉城市：$values2"
                }
            }
            findViewById<TextView>(R.id.vAudit).setOnClickListener {
                if (isLogined()) {
                    // currentUser is read again at click time, so a state change after onCreate
                    // picks the right screen.
                    if (App.get().currentUser!!.isUnAuditState()) {
                        startActivity(AuditActivity::class.java)
                    } else {
                        startActivity(AuditResultActivity::class.java)
                    }
                }
            }
        }
    }
}
