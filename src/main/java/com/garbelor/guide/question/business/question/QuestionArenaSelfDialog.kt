/*
 * Builds a modal profile-card dialog for sharing. Builder stores the context, SelfKnowledgeInfo
 * and callback in a Params object. create() inflates the layout, then fills in the avatar, name,
 * money, up to two hard-question categories, the arena level and two win rates. It also wires the
 * two share icons to the callback with a platform key. setDefaultValue must be called before
 * create, because create reads the lateinit self. The callback receives the dialog so it can
 * dismiss it.
 */
package com.garbelor.guide.question.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garbelor.guide.question.R
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.api.resp.SelfKnowledgeInfo
import com.garbelor.guide.question.toPercentDecimal
import com.garbelor.guide.question.utils.GlideOptions

class QuestionArenaSelfDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * Holds the builder's collected state until create. canCancel is fixed at true.
     */
    private class Params {

        lateinit var mContext: Context
        val canCancel = true
        /**
         * Stays null unless setListener is called; the share icons then do nothing on click.
         */
        var cb: Callback? = null
        lateinit var self: SelfKnowledgeInfo
    }

    class Builder(context: Context) {

        private val p = Params()

        init {
            p.mContext = context
        }

        fun setDefaultValue(selfKnowledgeInfo: SelfKnowledgeInfo): Builder {
            p.self = selfKnowledgeInfo
            return this
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QuestionArenaSelfDialog {
            // The constructor is private, so create is the only way to build this dialog.
            val dialog = QuestionArenaSelfDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            // The layout is inflated with a null parent, which is why the lint warning is
            // suppressed. The root view's layout params from XML are not applied by the inflater.
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.question_arena_self_dialog, null)
            val vAvatar = view.findViewById<ImageView>(R.id.vAvatar)
            val vDisplayName = view.findViewById<TextView>(R.id.vDisplayName)
            val vMoney = view.findViewById<TextView>(R.id.vMoney)
            val vLv = view.findViewById<TextView>(R.id.vLv)
            val vArenaWinCount = view.findViewById<TextView>(R.id.vArenaWinCount)
            val vArenaWinRate = view.findViewById<TextView>(R.id.vArenaWinRate)
            val vChallengerWinCount = view.findViewById<TextView>(R.id.vChallengerWinCount)
            val vChallengerWinRate = view.findViewById<TextView>(R.id.vChallengerWinRate)
            val vWechatCircle = view.findViewById<View>(R.id.vWechatCircle)
            val vWechat = view.findViewById<View>(R.id.vWechat)
            // p.cb is read when the click happens, not when create runs.
            vWechatCircle.setOnClickListener {
                p.cb?.onClick(dialog, "wechat_circle")
            }
            vWechat.setOnClickListener {
                p.cb?.onClick(dialog, "wechat")
            }
            val vType1 = view.findViewById<TextView>(R.id.vType1)
            val vType1Name = view.findViewById<TextView>(R.id.vType1Name)
            val vType2 = view.findViewById<TextView>(R.id.vType2)
            val vType2Name = view.findViewById<TextView>(R.id.vType2Name)

            val self = p.self
            self.icon.asImageInto(vAvatar, GlideOptions.Circle)
            vDisplayName.text = self.displayName()
            vMoney.text = self.orangeMoney.toString()

            // hardList may be null or short. An empty list leaves both category views at their
            // layout defaults, and a single entry fills only the first.
            self.hardList?.run {
                if (isNotEmpty()) {
                    vType1Name.text = get(0).name
                    vType1.text = get(0).questionHardNum.toString()
                }
                if (size > 1) {
                    vType2Name.text = get(1).name
                    vType2.text = get(1).questionHardNum.toString()
                }
            }

            // lvArena maps challengerScore to an index, and lvArenaDisplay must have an entry at
            // that index for the level text.
            val lv = SelfKnowledgeInfo.lvArena(self.challengerScore)
            vLv.text = "当前段位：${SelfKnowledgeInfo.lvArenaDisplay[lv]}"

            vArenaWinCount.text = "擂主胜场： ${self.arenaNum}"
            // 胜率
            if (self.arenaTotalNum == 0) {
                // A zero total is shown as 0% directly instead of dividing by zero.
                vArenaWinRate.text = "擂主胜率：0%"
            } else {
                // Multiplying by 1f forces float division. For 3 wins out of 4 this gives 0.75
                // rather than integer 0, and toPercentDecimal then formats it.
                val arenaRate = (self.arenaNum * 1f) / self.arenaTotalNum
                vArenaWinRate.text = "擂主胜率：${arenaRate.toPercentDecimal()}"
            }

            vChallengerWinCount.text = "挑战胜场： ${self.challengeNum}"
            // 胜率
            if (self.challengeTotalNum == 0) {
                // Same zero-total guard for challenges as for arenas above.
                vChallengerWinRate.text = "挑战胜率：0%"
            } else {
                val challengesRate = (self.challengeNum * 1f) / self.challengeTotalNum
                vChallengerWinRate.text = "挑战胜率：${challengesRate.toPercentDecimal()}"
            }

            dialog.setContentView(view)
            // Both flags come from canCancel (true), so both the back key and an outside tap close
            // the dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

    interface Callback {

        fun onClick(dialog: Dialog, platform: String)
    }
}
