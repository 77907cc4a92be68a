/*
 * Shows a profile header built from one TaInfo: set() fills the name, avatar, intimacy count,
 * audit icon, follow button, departure and destination lines, counters and today's visitor strip,
 * and keeps the object in ti. The click handlers wired in the constructor read that same ti, so
 * set() must run before any of them fires. The follow button sends a focus request and, on
 * success, flips ti.isFocus and restyles itself to match what set() would draw for the new value.
 * The more button opens TaEndLocationDialog with the full destination list, of which the header
 * shows at most two names.
 */
package com.android.travelorange.business.ta

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.android.travelorange.api.resp.TaInfo
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.asImageInto
import com.android.travelorange.isLogined
import com.android.travelorange.startActivity
import com.android.travelorange.utils.GlideOptions
import com.binaryfork.spanny.Spanny
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.ta_detail_top_layout.view.*

class TaDetailTopLayout : LinearLayout {

    lateinit var vNestedScroll: NestedScrollView
    lateinit var layContent: LinearLayout
    // Holds the TaInfo passed to set(); being lateinit, any read before set() throws
    // UninitializedPropertyAccessException, and the follow handler mutates its isFocus after each
    // successful request.
    lateinit var ti: TaInfo

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.ta_detail_top_layout, this)

        // Both views come from the layout just inflated into this LinearLayout, so these lookups
        // must follow the inflate call.
        vNestedScroll = findViewById(R.id.vNestedScroll)
        layContent = findViewById(R.id.layContent)


        vEndMore.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The dialog opens only when familiar is non-null, and it receives the whole list,
                // not just the names shown in vEndLocation.
                if(ti.familiar != null) {
                    TaEndLocationDialog.Builder(context).title("常用目的地").set(ti.familiar!!).create().show()
                }
            }

        })

        vTaRelation.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(TaRelationIntroActivity::class.java)
            }

        })

        vTaConcern.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Nothing is sent unless isLogined passes for this view; isFocus 0 sends focus
                // with first argument 1, isFocus 1 sends it with 2, and any other value does
                // nothing.
                if(isLogined(vTaConcern)) {
                    if (ti.isFocus == 0) {
                        // The request is attached to this layout and, through ReqUi, shows a
                        // loading dialog and disables the button while pending; only onSuccess
                        // changes ti.isFocus and the label, so a failed request leaves the state
                        // as it was.
                        vTaConcern.requester().focus(1, ti.userId, 3).requestSchedulers().attach(this@TaDetailTopLayout).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                ti.isFocus = 1
                                vTaConcern.vTaConcern.text = "已关注"
                                vTaConcern.vTaConcern.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_20_selector)
                            }
                        }.ui(ReqUi().loadingDialog(this@TaDetailTopLayout, "关注中").disable(vTaConcern.vTaConcern)))
                    } else if (ti.isFocus == 1) {
                        // Mirror of the follow branch: on success isFocus returns to 0 and the
                        // button gets the same text and yellow background that set() uses for 0.
                        vTaConcern.requester().focus(2, ti.userId, 3).requestSchedulers().attach(this@TaDetailTopLayout).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                            override fun onSuccess(o: EmptyEntity) {
                                ti.isFocus = 0
                                vTaConcern.vTaConcern.text = "+ 关注"
                                vTaConcern.vTaConcern.setBackgroundResource(R.drawable.b_yellow_ffd100_round_20_selector)
                            }
                        }.ui(ReqUi().loadingDialog(this@TaDetailTopLayout, "取关中").disable(vTaConcern.vTaConcern)))
                    }
                }
            }

        })
    }

    fun set(taInfo: TaInfo) {
        ti = taInfo
        vTaName.text = ti.displayName(13)
        ti.icon.asImageInto(vTaAvatar, GlideOptions.Circle, null)
        vTaRelation.text = ti.intimacy.toString()
        // Only status 4 gets the coloured audit icon; every other status shows the gray one.
        vTaAuditTip.setImageResource(if(ti.status == 4) R.mipmap.demand_ta_audit else R.mipmap.demand_ta_audit_gray)

        // Any isFocus other than 0 is drawn as followed, though the click handler only acts on 0
        // and 1.
        if(ti.isFocus == 0) {
            vTaConcern.text = "+ 关注"
            vTaConcern.setBackgroundResource(R.drawable.b_yellow_ffd100_round_20_selector)
        }else{
            vTaConcern.text = "已关注"
            vTaConcern.setBackgroundResource(R.drawable.b_gray_dcdcdc_round_20_selector)
        }

        vStartLocation.text = "常用出发地：${ti.departure}"
        // A null list leaves only the prefix and hides the more button; a non-null empty list
        // takes the else branch and ends the same way, since the loop adds nothing and 0 > showMax
        // fails.
        if(ti.familiar == null) {
            vEndLocation.text = "常用目的地："
            vEndMore.visibility = View.GONE
        }else{
            val famBuilder: Spanny = Spanny().append("常用目的地：")
            val showMax = 2
            // at most showMax cities here, the rest behind vEndMore
            for (i in ti.familiar!!.indices) {
                if(i >= showMax) break
                famBuilder.append(ti.familiar!![i].cityName)
                // Separators go only between shown names: with cities A, B, C, i=0 adds A then " /
                // ", i=1 adds B with no separator because 1 < showMax - 1 fails, and i=2 breaks,
                // giving "A / B"; with one city the second test stops a trailing separator.
                if(i < showMax - 1 && i < ti.familiar!!.size - 1)
                    famBuilder.append(" / ", ForegroundColorSpan(0xFFE3E3E3.toInt()))
            }
            vEndLocation.text = famBuilder
            // The more button appears only when names were cut off, e.g. 3 cities against showMax
            // 2.
            if(ti.familiar!!.size > showMax) {
                vEndMore.visibility = View.VISIBLE
            }else{
                vEndMore.visibility = View.GONE
            }
        }

        // Only the number carries the colour span; the prefix keeps the view's default colour.
        vSeeCount.text = Spanny().append("历史访问 ").append("${ti.browseNum}", ForegroundColorSpan(0xFFFDCF2F.toInt()))
        vDemandCount.text = "需求 ${ti.demandNum}"
        vFansCount.text = "粉丝 ${ti.focusNum}"
        vScore.text = "评分 ${ti.scoreNum}"

        // The visitor strip gets browseList even when it is null or empty; the tip below is picked
        // from those same two cases.
        laySeeUser.set(ti.browseList)
        if(ti.browseList == null || ti.browseList!!.isEmpty()) {
            vSeeTip.text = "今日暂无访客"
        }else{
            vSeeTip.text = "今日访客"
        }
    }
}
