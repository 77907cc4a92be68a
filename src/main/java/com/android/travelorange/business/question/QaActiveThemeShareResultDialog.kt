/*
 * Builds a result dialog anchored to the bottom of the screen for a finished quiz round. Builder
 * stores its inputs in a private Params holder, and create() reads them to fill the rank, score,
 * accuracy and time texts, pick a result image and wire the close and two share buttons.
 * setDefaultValue must run before create(), because rank, score and time are lateinit and reading
 * them unset throws.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.toPercentDecimal
import com.bumptech.glide.Glide
import com.garbelor.guide.question.R

/**
 * The constructor is private, so instances come only from Builder.create().
 */
class QaActiveThemeShareResultDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {
    interface Callback {
        /**
         * platform is one of the two literal keys passed in create(), "wechat_circle" or "wechat".
         * Nothing dismisses the dialog before this call, so the callback must dismiss it if that
         * is wanted.
         */
        fun onClick(dialog: Dialog, platform: String)
    }

    class Builder(context: Context) {
        private val p = Params()

        init {
            p.mContext = context
        }

        fun setListener(listener: Callback): Builder {
            p.cb = listener
            return this
        }

        fun setDefaultValue(
            rank: String, score: String, accuracy: Float,
            time: String, num: Int
        ): Builder {
            p.rank = rank
            p.score = score
            p.accuracy = accuracy
            p.time = time
            p.num = num

            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaActiveThemeShareResultDialog {
            val dialog = QaActiveThemeShareResultDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val window = dialog.window
            // If window is null, this block is skipped and the dialog keeps its theme's size,
            // gravity and animation.
            window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // The changed width and height only take effect once the attributes are assigned
                // back to the window.
                attributes = lp
                setGravity(Gravity.BOTTOM)
            }
            val view = LayoutInflater.from(p.mContext)
                .inflate(R.layout.qa_active_theme_share_result_dialog, null)

            val vClose = view.findViewById<View>(R.id.vClose)
            vClose.setOnClickListener { dialog.dismiss() }

            val vText1 = view.findViewById<TextView>(R.id.vText1)
            // rank must parse as an integer, and this toInt() is outside the try below, so a
            // non-numeric rank makes create() throw. "1" picks the top-of-board text, while any
            // other number, e.g. "3", picks the text about possibly missing the prize.
            vText1.text = if (p.rank.toInt() == 1) {
                "恭喜你暂时荣登榜首！奖品触手可及！\n分享到微信群额外获得1次挑战机会，\n" +
                "超越自我，刷新成绩，奖品非你莫属！"
            } else {
                "以你现在的榜单排名，可能要与奖品擦肩而过了，" +
                "分享到微信群 额外获得1次挑战机会，让他们见识到你真正的实力！"
            }

            val vImage1 = view.findViewById<ImageView>(R.id.vImage1)
            //根据得分
            try {
                // Ratio of score to the maximum of 200 per question; boundaries are exclusive,
                // e.g. score 1200 with num 10 gives 0.6, which picks the 40–60 image. With num 0
                // the double division gives Infinity (80–100 image) or NaN for score 0 (0–20
                // image), and a non-numeric score is caught, leaving the image unset.
                val number = p.score.toInt() * 1.0 / (p.num * 200)
                if (number > 0.8) {
                    Glide.with(vImage1).load(R.mipmap.question_share_80_100).into(vImage1)
                } else if (number > 0.6) {
                    Glide.with(vImage1).load(R.mipmap.question_share_60_80).into(vImage1)
                } else if (number > 0.4) {
                    Glide.with(vImage1).load(R.mipmap.question_share_40_60).into(vImage1)
                } else if (number > 0.2) {
                    Glide.with(vImage1).load(R.mipmap.question_share_20_40).into(vImage1)
                } else {
                    Glide.with(vImage1).load(R.mipmap.question_share_0_20).into(vImage1)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }

            val vRank = view.findViewById<TextView>(R.id.vRank)
            vRank.text = p.rank

            val vScore = view.findViewById<TextView>(R.id.vScore)
            vScore.text = p.score + "分"

            val vAccuracy = view.findViewById<TextView>(R.id.vAccuracy)
            // Shows accuracy with one decimal place through toPercentDecimal, so the stored value
            // is a Float rather than a preformatted string.
            vAccuracy.text = p.accuracy.toPercentDecimal(1)

            val vTime = view.findViewById<TextView>(R.id.vTime)
            vTime.text = p.time + "s"

            val vWechatCircle = view.findViewById<View>(R.id.vWechatCircle)
            vWechatCircle.setOnClickListener {
                // cb is optional; with no listener set, the share buttons do nothing.
                p.cb?.onClick(dialog, "wechat_circle")
            }
            val vWechat = view.findViewById<View>(R.id.vWechat)
            vWechat.setOnClickListener {
                p.cb?.onClick(dialog, "wechat")
            }

            dialog.setContentView(view)
            // canCancel has no Builder setter, so it stays false: outside taps and the back key
            // are ignored, and the dialog closes only through vClose or the callback.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

    private class Params {
        lateinit var mContext: Context
        var cb: Callback? = null

        var canCancel: Boolean = false
        lateinit var rank: String
        lateinit var score: String
        var accuracy: Float = 0F
        lateinit var time: String
        /**
         * num is the question count used in the denominator of the image ratio. It stays 0 unless
         * setDefaultValue supplies it.
         */
        var num: Int = 0
    }
}
