/*
 * A compound LinearLayout that shows progress through a seven-step driver identity verification
 * flow, with seven step icons, a title and a description. The only entry point is setCurrentStep.
 * For step n, it sets icons 1 through n to their selected images and the rest to their normal
 * images, then writes that step's title and description. The init block calls it with 1, so a new
 * view already shows the first step. The class keeps no step field; the current step exists only
 * in the child views' images and texts, so callers must track which step they set.
 */
package com.android.travelorange.business.profile.driver

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.driver_step_view.view.*

class DriverStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs) {

    // The layout must be inflated with this view as root before setCurrentStep runs, because
    // vStep1 to vStep7, vStepTitle and vStepDesc are synthetic lookups into this view's children;
    // calling it first would find no children to update.
    init {
        LayoutInflater.from(context).inflate(R.layout.driver_step_view, this)
        // Starts at step 1, so a new view shows the first step's icons and texts before any caller
        // sets a step.
        setCurrentStep(1)
    }

    /**
     * 设置当前步骤
     */
    fun setCurrentStep(step: Int) {
        // Every branch sets all seven icons, not just the one that changed, so moving backward
        // also resets later icons. For example, going from 5 to 3 turns icons 4 and 5 back to
        // normal. Step 4 gives icons 1–4 selected and 5–7 normal. Values outside 1..7, such as 0,
        // 8 or negatives, fall into the empty else and leave the icons and texts as they were.
        when (step) {
            1 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_normal)
                vStep3.setImageResource(R.mipmap.driver_step_3_normal)
                vStep4.setImageResource(R.mipmap.driver_step_4_normal)
                vStep5.setImageResource(R.mipmap.driver_step_5_normal)
                vStep6.setImageResource(R.mipmap.driver_step_6_normal)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                // Titles and descriptions are literal strings in code, not string resources, so
                // changing a step's wording means editing the matching branch here.
                vStepTitle.text="第1步 填写身份证信息"
                vStepDesc.text = "请务必填写本人身份证资料，以进行实名信息认证"
            }

            2 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_normal)
                vStep4.setImageResource(R.mipmap.driver_step_4_normal)
                vStep5.setImageResource(R.mipmap.driver_step_5_normal)
                vStep6.setImageResource(R.mipmap.driver_step_6_normal)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                vStepTitle.text="第2步 填写准营证信息"
                vStepDesc.text = "请务必填写本人准营证资料，以进行实名信息认证"
            }

            3 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_selected)
                vStep4.setImageResource(R.mipmap.driver_step_4_normal)
                vStep5.setImageResource(R.mipmap.driver_step_5_normal)
                vStep6.setImageResource(R.mipmap.driver_step_6_normal)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                vStepTitle.text="第3步 填写网络预约出租汽车运输证信息"
                vStepDesc.text = "请务必填写本人运输证资料，以进行实名信息认证"
            }

            4 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_selected)
                vStep4.setImageResource(R.mipmap.driver_step_4_selected)
                vStep5.setImageResource(R.mipmap.driver_step_5_normal)
                vStep6.setImageResource(R.mipmap.driver_step_6_normal)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                vStepTitle.text="第4步 填写驾驶证信息"
                vStepDesc.text = "请务必填写本人驾驶证资料，以进行实名信息认证"
            }

            5 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_selected)
                vStep4.setImageResource(R.mipmap.driver_step_4_selected)
                vStep5.setImageResource(R.mipmap.driver_step_5_selected)
                vStep6.setImageResource(R.mipmap.driver_step_6_normal)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                vStepTitle.text="第5步 填写行驶证信息"
                vStepDesc.text = "请务必填写本人行驶证资料，以进行实名信息认证"
            }

            6 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_selected)
                vStep4.setImageResource(R.mipmap.driver_step_4_selected)
                vStep5.setImageResource(R.mipmap.driver_step_5_selected)
                vStep6.setImageResource(R.mipmap.driver_step_6_selected)
                vStep7.setImageResource(R.mipmap.driver_step_7_normal)

                vStepTitle.text="第6步 填写保单信息"
                vStepDesc.text = "请务必填写本人保单资料，以进行实名信息认证"
            }

            // The last step selects all seven icons, so the whole progress bar reads as complete
            // while the final check is shown.
            7 -> {
                vStep1.setImageResource(R.mipmap.driver_step_1_selected)
                vStep2.setImageResource(R.mipmap.driver_step_2_selected)
                vStep3.setImageResource(R.mipmap.driver_step_3_selected)
                vStep4.setImageResource(R.mipmap.driver_step_4_selected)
                vStep5.setImageResource(R.mipmap.driver_step_5_selected)
                vStep6.setImageResource(R.mipmap.driver_step_6_selected)
                vStep7.setImageResource(R.mipmap.driver_step_7_selected)

                vStepTitle.text="第7步 核对信息"
                vStepDesc.text = "请务必填写本人的资料，以进行实名信息认证"
            }

            else->{

            }
        }
    }
}
