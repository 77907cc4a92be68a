/*
 * Shows a reminder to complete the guide's profile. When App.get().currentUser exists, a card
 * shows the name, a round avatar and the infoDegree value both as a percent label and as a
 * progress bar. Without a user the card is hidden. The edit and info buttons are wired either way,
 * and each checks isLogined() when clicked.
 */
package com.android.travelorange.business.home

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.asImageInto
import com.android.travelorange.business.guide.GuideInfoActivity
import com.android.travelorange.business.guide.GuideInfoEditActivity
import com.android.travelorange.currUser
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.zeroTrim
import com.garbelor.guide.question.R

/**
 * 我的详情提醒
 */
class TipGuideInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tip_guide_info_activity)

        if (App.get().currentUser == null) {
            findViewById<ConstraintLayout>(R.id.layGuideInfo).visibility = View.GONE
        } else {
            findViewById<ConstraintLayout>(R.id.layGuideInfo).visibility = View.VISIBLE
            val info = App.get().currentUser
            if (info != null) {
                findViewById<TextView>(R.id.vDisplayName).text = info.displayName(12)
                info.icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, null)
                // The same infoDegree value feeds both views, so the label and the bar always
                // agree. The label is the value's string passed through zeroTrim with "%"
                // appended.
                info.infoDegree().let {
                    findViewById<TextView>(R.id.vPercent).text = "${it.toString().zeroTrim()}%"
                    findViewById<RoundCornerProgressBar>(R.id.vProgress).progress = it.toFloat()
                }
            }
        }
        // Unlike the card, these listeners are set even when there is no current user, so the
        // login check happens only on click.
        findViewById<TextView>(R.id.vEdit).setOnClickListener {
            if (isLogined()) {
                startActivity(GuideInfoEditActivity::class.java)
            }
        }
        findViewById<ImageView>(R.id.vInfo).setOnClickListener {
            if (isLogined()) {
                // The detail screen receives the current user's userId under the "guideId" extra.
                startActivity(GuideInfoActivity::class.java, mapOf(
                        "guideId" to currUser().userId
                ))
            }
        }
    }
}
