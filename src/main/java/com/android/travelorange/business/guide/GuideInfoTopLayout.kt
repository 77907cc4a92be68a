/*
 * Shows a guide's profile header: a cover image, an avatar, a name with a status badge, gender,
 * age, start location, tour time and familiar cities. The constructor inflates the layout and
 * wires the cover-edit button. No data appears until set() receives a GuideInfo. set() keeps that
 * object in gi, then switches the edit controls on or off depending on whether the logged-in user
 * is this guide, and then binds each field to its view.
 */
package com.android.travelorange.business.guide

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.RequestCode
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.account.GuideEditLifeIconActivity
import com.android.travelorange.business.ta.TaEndLocationDialog
import com.android.travelorange.calendar
import com.android.travelorange.setDrawableRight
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import java.util.Calendar

class GuideInfoTopLayout : LinearLayout {

    lateinit var vNestedScroll: NestedScrollView
    lateinit var layContent: LinearLayout

    /**
     * Assigned only by set(). Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var gi: GuideInfo

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.guide_info_top_layout, this)
        vNestedScroll = findViewById(R.id.vNestedScroll)
        layContent = findViewById(R.id.layContent)

        // The click sends the current user's lifeIcon, or an empty string when it is null, as
        // "pictureUrl" under RequestCode.LIFE_PICTURE. With no logged-in user the click does
        // nothing.
        findViewById<ImageView>(R.id.vCoverEdit).setOnClickListener {
            App.get().currentUser?.let {
                startActivityForResult(GuideEditLifeIconActivity::class.java, RequestCode.LIFE_PICTURE, arrayOf("pictureUrl"), arrayOf(it.lifeIcon ?: ""))
            }
        }
    }

    /**
     * Calling set() again rebinds every view. Age, tour time and the city views are written only
     * when the new data has them, so they keep their old text otherwise.
     */
    fun set(guideInfo: GuideInfo) {
        gi = guideInfo

        val taUserId = guideInfo.userId
        // When the viewer is this guide, the cover edit button is shown and vText1 opens
        // GuideInfoEditActivity with an arrow. Otherwise the edit button is hidden, and vText1
        // gets a no-op listener and loses its arrow, so a reused view no longer opens the editor.
        if (App.get().currentUser?.userId == taUserId) { // 本人
            findViewById<ImageView>(R.id.vCoverEdit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.vText1).setOnClickListener { startActivity(GuideInfoEditActivity::class.java) }
            findViewById<TextView>(R.id.vText1).setDrawableRight(R.mipmap.guide_info_arrow)
        } else {
            findViewById<ImageView>(R.id.vCoverEdit).visibility = View.GONE
            findViewById<TextView>(R.id.vText1).setOnClickListener { }
            findViewById<TextView>(R.id.vText1).setDrawableRight(null)
        }

        gi.apply {
            lifeIcon.asImageInto(findViewById<ImageView>(R.id.vCover), GlideOptions.CenterCrop, R.mipmap.guide_info_cover)
            icon.asImageInto(findViewById<ImageView>(R.id.vAvatar), GlideOptions.Circle, R.mipmap.default_avatar_183_test)

            findViewById<TextView>(R.id.vDisplayName).text = displayName(12)
            // A status of 4 selects the demand_ta_audit badge. Every other status selects the gray
            // one.
            findViewById<TextView>(R.id.vDisplayName).setDrawableRight(if (status == 4) R.mipmap.demand_ta_audit else R.mipmap.demand_ta_audit_gray)
            // Only 0 maps to 女. Any other value, including unexpected ones, shows 男.
            findViewById<TextView>(R.id.vGender).text = if (gender == 0) "女" else "男"

            // A null or zero birthday skips the age. Age counts both end years, so a birth year 20
            // years before the current year gives 21岁.
            if (null != birthday && birthday != 0L) {
                val birthYear = birthday.calendar().get(Calendar.YEAR)
                val currYear = calendar().get(Calendar.YEAR)
                findViewById<TextView>(R.id.vAge).text = "${currYear - birthYear + 1}岁"
            }

            findViewById<TextView>(R.id.vStartLocation).text = location

            val tt = tourTime()
            // A null or empty tour time leaves vTourTime untouched instead of showing the bare
            // suffix.
            if (tt.isNullOrEmpty().not()) {
                findViewById<TextView>(R.id.vTourTime).text = "${tt}带团经验"
            }

            // The cities are joined with a trailing space. With more than three cities the "more"
            // link appears, and it opens a dialog with the full list. A null list leaves all of
            // these views unchanged.
            if (null != familiar) {
                val fsb = StringBuilder()
                familiar!!.forEach {
                    fsb.append(it.cityName).append(" ")
                }
                findViewById<TextView>(R.id.vEndLocation).text = fsb.toString()

                findViewById<TextView>(R.id.vEndLocationMore).visibility = if (familiar!!.size > 3) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.vEndLocationMore).setOnClickListener {
                    TaEndLocationDialog.Builder(context)
                            .title("熟悉城市")
                            .set(familiar!!)
                            .create()
                            .show()
                }
            }
        }

    }
}
