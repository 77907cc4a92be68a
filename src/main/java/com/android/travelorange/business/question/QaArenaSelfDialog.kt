/*
 * Builds the card-share dialog. Builder collects a context, a SelfKnowledgeInfo and an optional
 * Callback into Params. create() then inflates the layout, fills in the avatar, name, money, up to
 * two hardList entries, rank and win rates, and hooks up the two share buttons. The buttons only
 * pass the dialog and a platform string to the Callback, which decides whether to dismiss.
 * setDefaultValue must be called before create() because self is lateinit. The private constructor
 * means instances come only from Builder.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.api.resp.SelfKnowledgeInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.toPercentDecimal
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

class QaArenaSelfDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * The dialog is handed over so the caller can dismiss it. platform is "wechat" or
     * "wechat_circle", depending on the button tapped.
     */
    interface Callback {
        fun onClick(dialog: Dialog, platform: String)
    }

    class Builder(context: Context) {
        private val p = Params()
        init {
            p.mContext = context
        }

        fun setDefaultValue(selfKnowledgeInfo: SelfKnowledgeInfo) : Builder {
            p.self = selfKnowledgeInfo
            return this
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaArenaSelfDialog {
            // The theme is passed through the private constructor, so every dialog from this
            // builder uses the no-title light dialog style.
            val dialog = QaArenaSelfDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.qa_arena_self_dialog, null)
            val vAvatar = view.findViewById<ImageView>(R.id.vAvatar)
            val vDisplayName = view.findViewById<TextView>(R.id.vDisplayName)
            val vMoney = view.findViewById<TextView>(R.id.vMoney)
            val vLv = view.findViewById<TextView>(R.id.vLv)
            val vArenaWinCount = view.findViewById<TextView>(R.id.vArenaWinCount)
            val vArenaWinRate = view.findViewById<TextView>(R.id.vArenaWinRate)
            val vChallengerWinCount = view.findViewById<TextView>(R.id.vChallengerWinCount)
            val vChallengerWinRate = view.findViewById<TextView>(R.id.vChallengerWinRate)
            // The lambdas capture the dialog created above. With no callback set, a tap does
            // nothing and the dialog stays open.
            view.findViewById<View>(R.id.vWechatCircle).setOnClickListener { p.cb?.onClick(dialog, "wechat_circle") }
            view.findViewById<View>(R.id.vWechat).setOnClickListener { p.cb?.onClick(dialog, "wechat") }

            val vType1 = view.findViewById<TextView>(R.id.vType1)
            val vType1Name = view.findViewById<TextView>(R.id.vType1Name)
            val vType2 = view.findViewById<TextView>(R.id.vType2)
            val vType2Name = view.findViewById<TextView>(R.id.vType2Name)

            val self = p.self
            self.icon.asImageInto(vAvatar, GlideOptions.Circle)
            vDisplayName.text = self.displayName()
            vMoney.text = self.orangeMoney.toString()

            // hardList may be null or short. Slot one is filled only when the list has at least
            // one entry, and slot two only when it has at least two. Otherwise those views keep
            // the text they already had.
            val hardList = self.hardList
            if (hardList != null) {
                if (hardList.isNotEmpty()) {
                    vType1Name.text = hardList[0].name
                    vType1.text = hardList[0].questionHardNum.toString()
                }
                if (hardList.size > 1) {
                    vType2Name.text = hardList[1].name
                    vType2.text = hardList[1].questionHardNum.toString()
                }
            }

            // lvArena turns challengerScore into an index, which is then used to look up the
            // display name in lvArenaDisplay.
            val currLv = SelfKnowledgeInfo.lvArena(self.challengerScore)
            vLv.text = "当前段位：" + SelfKnowledgeInfo.lvArenaDisplay[currLv]

            vArenaWinCount.text = "擂主胜场： ${self.arenaNum}"
            // A zero total is handled separately to avoid dividing by zero. Multiplying by 1f
            // makes the division floating point, so 3 wins out of 4 gives 0.75 rather than a
            // truncated value, and toPercentDecimal then formats it.
            if (self.arenaTotalNum == 0) {
                vArenaWinRate.text = "擂主胜率：0%"
            } else {
                vArenaWinRate.text = "擂主胜率：${(1f*self.arenaNum/self.arenaTotalNum).toPercentDecimal()}"
            }
            vChallengerWinCount.text = "挑战胜场： ${self.challengeNum}"
            // The challenge rate follows the same zero guard and float division as the arena rate.
            if (self.challengeTotalNum == 0) {
                vChallengerWinRate.text = "挑战胜率：0%"
            } else {
                vChallengerWinRate.text = "挑战胜率：${(1f*self.challengeNum/self.challengeTotalNum).toPercentDecimal()}"
            }

            dialog.setContentView(view)
            // canCancel is fixed at true, so both back and an outside tap close the dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

    /**
     * Holds builder state. mContext is always set in Builder's init, but self stays unset until
     * setDefaultValue is called.
     */
    private class Params {
        lateinit var mContext: Context
        var cb: Callback? = null
        lateinit var self: SelfKnowledgeInfo
        val canCancel: Boolean = true
    }
}
