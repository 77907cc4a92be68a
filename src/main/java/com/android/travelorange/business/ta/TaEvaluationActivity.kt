/*
 * Lets the user score and review the guide attached to a demand that arrives as JSON, then submits
 * the review and closes. onCreate decodes the "demandInfo" extra into demandInfo and fills the
 * header from its taInfo. It also wires a character counter, four toggle tags and the submit
 * button. The four tag flags are the state shared between the click handlers and
 * requestTaEvaluation, which reads them along with the score view and the input text. On success
 * it posts a refresh event keyed by the demand id, shows a toast and finishes.
 */
package com.android.travelorange.business.ta

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.DemandInfo
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.business.demand.ScoreView2
import com.android.travelorange.fromJson
import com.android.travelorange.postEvent
import com.android.travelorange.setDrawableRight
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.utils.GlideOptions
import com.garbelor.guide.question.R

class TaEvaluationActivity : BaseActivity() {

    /**
     * Set once in onCreate from the intent extra; requestTaEvaluation reads its id and taInfo, so
     * it must be set before any submit click.
     */
    private lateinit var demandInfo: DemandInfo

    /**
     * Selection state of the four tag views. Each flag is flipped by its own view's click and read
     * in requestTaEvaluation to build the tag list. All four start unselected.
     */
    private var tag1 = false
    private var tag2 = false
    private var tag3 = false
    private var tag4 = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ta_evaluation_activity)

        val demandJson = intent.getStringExtra("demandInfo")

        demandInfo = fromJson(demandJson, DemandInfo::class.java)


        // The header is filled only when the demand has a guide. Otherwise the name, avatar and
        // relation views keep their layout defaults, and a later submit stops with a toast.
        val taInfo = demandInfo.taInfo()
        if (taInfo != null) {
            findViewById<TextView>(R.id.vTaName).apply {
                text = taInfo.displayName(13)
                // Status 4 selects the audit icon; any other status selects the gray variant.
                setDrawableRight(
                    if (taInfo.status == 4) {
                        R.mipmap.demand_ta_audit
                    } else {
                        R.mipmap.demand_ta_audit_gray
                    }
                )
            }
            // The avatar is loaded into vTaAvatar with the circle Glide options and no extra
            // callback.
            taInfo.icon.asImageInto(findViewById<ImageView>(R.id.vTaAvatar), GlideOptions.Circle, null)
            findViewById<TextView>(R.id.vTaRelation).text = "${taInfo.intimacy}"
        }

        findViewById<EditText>(R.id.vInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Shows the characters left out of 100; for example, 30 typed characters display
                // "70/100". It runs on every change, so pasted text and deletions update the count
                // too.
                findViewById<TextView>(R.id.vLimit).text = "${100 - s.length}/100"
            }
        })

        // A click flips the flag and restyles the tag. Selected gives teal text, the blue rounded
        // background and a visible icon. Deselected restores gray text, the gray stroked
        // background and hides the icon. The next three blocks differ only in their view ids and
        // flag.
        findViewById<TextView>(R.id.vTag1).setOnClickListener {
            tag1 = !tag1
            if (tag1) {
                findViewById<TextView>(R.id.vTag1).apply {
                    setTextColor(0xFF08a8b4.toInt())
                    setBackgroundResource(R.drawable.b_blue_08a8b4_round_4_shape)
                }
                findViewById<ImageView>(R.id.vTag1Icon).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.vTag1).apply {
                    setTextColor(0xFF666666.toInt())
                    setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                }
                findViewById<ImageView>(R.id.vTag1Icon).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.vTag2).setOnClickListener {
            tag2 = !tag2
            if (tag2) {
                findViewById<TextView>(R.id.vTag2).apply {
                    setTextColor(0xFF08a8b4.toInt())
                    setBackgroundResource(R.drawable.b_blue_08a8b4_round_4_shape)
                }
                findViewById<ImageView>(R.id.vTag2Icon).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.vTag2).apply {
                    setTextColor(0xFF666666.toInt())
                    setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                }
                findViewById<ImageView>(R.id.vTag2Icon).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.vTag3).setOnClickListener {
            tag3 = !tag3
            if (tag3) {
                findViewById<TextView>(R.id.vTag3).apply {
                    setTextColor(0xFF08a8b4.toInt())
                    setBackgroundResource(R.drawable.b_blue_08a8b4_round_4_shape)
                }
                findViewById<ImageView>(R.id.vTag3Icon).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.vTag3).apply {
                    setTextColor(0xFF666666.toInt())
                    setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                }
                findViewById<ImageView>(R.id.vTag3Icon).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.vTag4).setOnClickListener {
            tag4 = !tag4
            if (tag4) {
                findViewById<TextView>(R.id.vTag4).apply {
                    setTextColor(0xFF08a8b4.toInt())
                    setBackgroundResource(R.drawable.b_blue_08a8b4_round_4_shape)
                }
                findViewById<ImageView>(R.id.vTag4Icon).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.vTag4).apply {
                    setTextColor(0xFF666666.toInt())
                    setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                }
                findViewById<ImageView>(R.id.vTag4Icon).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            requestTaEvaluation()
        }
    }

    /**
     * Checks the score, then the text, then the guide, stopping at the first failure with a toast.
     * The request is sent only when the score is at least 1, the input is not empty and taInfo
     * exists.
     */
    private fun requestTaEvaluation() {
        //Check
        if (findViewById<ScoreView2>(R.id.vScore).currScore < 1) {
            toast("还没有打分呢")
            return
        }

        if (findViewById<EditText>(R.id.vInput).text.isNullOrEmpty()) {
            toast("请输入评价内容")
            return
        }

        val taInfo = demandInfo.taInfo()
        if (taInfo == null) {
            toast("无法获取评价对象")
            return
        }

        // Collects the shown labels of the selected tags in order 1 to 4 and sends them as a JSON
        // array. With no tag selected, an empty list is serialized.
        val tagList = arrayListOf<String>()
        if (tag1) tagList.add(findViewById<TextView>(R.id.vTag1).text.toString())
        if (tag2) tagList.add(findViewById<TextView>(R.id.vTag2).text.toString())
        if (tag3) tagList.add(findViewById<TextView>(R.id.vTag3).text.toString())
        if (tag4) tagList.add(findViewById<TextView>(R.id.vTag4).text.toString())

        // Sends the demand id, current score, the guide's userId, the constant 3, the review text
        // and the tag JSON. attach binds the call to this activity. The ReqUi passed to the
        // observer sets up a loading dialog, disables the submit view and enables toast.
        requester(this@TaEvaluationActivity).taEvaluation(
            demandInfo.id,
            findViewById<ScoreView2>(R.id.vScore).currScore,
            taInfo.userId,
            3,
            findViewById<EditText>(R.id.vInput).text.toString(),
            toJson(tagList)
        ).requestSchedulers()
            .attach(this@TaEvaluationActivity)
            .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                // The event carries the demand id so listeners can match the demand. finish is
                // handed to asyncTask after the toast.
                override fun onSuccess(opt: EmptyEntity) {
                    postEvent(Bus.WXDEMAND_EVALUATE_REFRESH, demandInfo.id)
                    toast("评价提交完成")
                    asyncTask(Runnable {
                        finish()
                    })
                }
            }.ui(ReqUi().loadingDialog(this, "提交中").disable(findViewById<TextView>(R.id.vSubmit)).toast())
            )
    }
}
