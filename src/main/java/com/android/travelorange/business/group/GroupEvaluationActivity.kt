/*
 * Shows one group evaluation in detail. onCreate reads the mode and evaluationId extras, moves the
 * header card down by a margin based on screen width, then calls queryEvaluationInfo, which picks
 * the tourist or ta request by mode. Each success callback stores the response's evaInfo in ei and
 * fills the same views: cover and group name, first avatar and name for the evaluator, second
 * avatar and name for the guide, the rating rows and the text. The two branches differ only in how
 * the evaluator and group are shown.
 */
package com.android.travelorange.business.group

import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EvaluationInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.convertDpToPx
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_evaluation_activity.*

class GroupEvaluationActivity : BaseActivity() {
    // Parsed from the evaluationId extra and passed to both query calls.
    private var evaluationId = 0L
    // Read by queryEvaluationInfo, so it must be assigned before that call; only "tourist" and
    // "ta" lead to a request.
    private lateinit var mode: String
    // Set only inside a success callback, so nothing may read it before a response arrives.
    private lateinit var ei: EvaluationInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_evaluation_activity)

        mode = intent.getStringExtra("mode")
        // The extra must hold a decimal string, since toLong parses it into the id.
        evaluationId = intent.getStringExtra("evaluationId").toLong()

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            layHeaderWrapper.setBackgroundResource(R.drawable.b_white_round_4_shape_with_border)
        }

        // The margin is 66% of the screen width minus 50dp in pixels; for example, a width of 1080
        // gives 712.8, and if convertDpToPx(50f) returns 150 the result is 562.8, truncated to
        // 562.
        val topMargin = (Candy.screenWidth * 0.66f - convertDpToPx(50f)).toInt()
        val lpHeaderWrapper = layHeaderWrapper.layoutParams as ViewGroup.MarginLayoutParams
        // Only the top margin changes; the other three are copied back from the current layout
        // params.
        lpHeaderWrapper.setMargins(lpHeaderWrapper.leftMargin, topMargin,
                lpHeaderWrapper.rightMargin, lpHeaderWrapper.bottomMargin)

        queryEvaluationInfo()
    }

    private fun queryEvaluationInfo() {
        // Any mode other than the two handled ones sends no request, so the views stay as
        // inflated.
        if (mode == "tourist") {
            requester()
                    .queryEvaluationInfo(evaluationId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                        override fun onSuccess(o: EvaluationInfo) {
                            // The response wraps the evaluation, and ei keeps the inner evaInfo.
                            ei = o.evaInfo

                            val groupIcon = ei.groupIcon
                            groupIcon.asImageInto(vCover, GlideOptions.CenterCrop,
                                    R.mipmap.default_avatar_group)

                            vGroupName.text = ei.groupName

                            // Evaluations without a visitor id come from anonymous Tuniu users
                            if (ei.visitorId <= 0L) {
                                val imageTuNiuAvatar = Linker.imageTuNiuAvatar;
                                imageTuNiuAvatar.asImageInto(vAvatar1, GlideOptions.Circle,
                                        R.drawable.b_gray_e3e3e3_oval)
                                vDisplayName1.text = "途牛用户"
                            } else {
                                val visitorIcon = ei.visitorIcon
                                visitorIcon.asImageInto(vAvatar1, GlideOptions.Circle,
                                        R.drawable.b_gray_e3e3e3_oval)

                                // Only the first character of the tourist's nickname is shown
                                fun touristDisplayName(): String {
                                    val visitorNickName = ei.visitorNickName
                                    if (visitorNickName.isNullOrEmpty()) {
                                        return "****"
                                    }
                                    return "${visitorNickName!!.substring(0, 1)}***"
                                }

                                vDisplayName1.text = touristDisplayName()
                            }

                            val guideIcon = ei.guideIcon
                            guideIcon.asImageInto(vAvatar2, GlideOptions.Circle,
                                    R.drawable.b_gray_e3e3e3_oval)

                            // Prefers the real name and falls back to the nickname. If both are
                            // missing it returns the nickname as it is, which may be null or
                            // empty.
                            fun guideDisplayName(): String? {
                                var displayName = ei.guideRealName
                                if (displayName.isNullOrEmpty()) {
                                    displayName = ei.guideNickName
                                }
                                return displayName
                            }

                            vDisplayName2.text = guideDisplayName()

                            // The seven rows take the two server scores, the three ability scores
                            // and the overall evaScore, with the written content between them.
                            vItem1.set(ei.server1)
                            vItem2.set(ei.server2)
                            vItem3.set(ei.ability1)
                            vItem4.set(ei.ability2)
                            vItem5.set(ei.ability3)
                            vEvaluateContent6.text = ei.evaContent
                            vItem7.set(ei.evaScore)
                        }
                    }.ui(ReqUi().toast2().fadeIn(layContent)))
        } else if (mode == "ta") {
            requester()
                    .queryTaEvaluationInfo(evaluationId)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EvaluationInfo, EvaluationInfo>() {
                        override fun onSuccess(o: EvaluationInfo) {
                            ei = o.evaInfo

                            // In ta mode there is no group data, so the cover is reset to the
                            // default image and the group name is cleared.
                            vCover.setImageResource(R.mipmap.default_avatar_group)
                            vGroupName.text = ""
                            // Unlike the tourist branch, the TA nickname is shown in full and is
                            // not masked.
                            vDisplayName1.text = ei.taNickName
                            val taIcon = ei.taIcon
                            taIcon.asImageInto(vAvatar1, GlideOptions.Circle,
                                    R.mipmap.default_avatar_183_test)

                            val guideIcon = ei.guideIcon
                            guideIcon.asImageInto(vAvatar2, GlideOptions.Circle,
                                    R.drawable.b_gray_e3e3e3_oval)

                            fun guideDisplayName(): String? {
                                var displayName = ei.guideRealName
                                if (displayName.isNullOrEmpty()) {
                                    displayName = ei.guideNickName
                                }
                                return displayName
                            }

                            vDisplayName2.text = guideDisplayName()

                            vItem1.set(ei.server1)
                            vItem2.set(ei.server2)
                            vItem3.set(ei.ability1)
                            vItem4.set(ei.ability2)
                            vItem5.set(ei.ability3)
                            vEvaluateContent6.text = ei.evaContent
                            vItem7.set(ei.evaScore)
                        }
                    }.ui(ReqUi().toast2().fadeIn(layContent)))
        }
    }
}
