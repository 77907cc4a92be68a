/*
 * Shows three tag lists (scenic spots, cities and provinces) together with their counts, all
 * filled from a single locationSelfScenicSpot response. The request runs once in onCreate and
 * again on every pull-to-refresh, and each success rebuilds all three adapters. The "edit" intent
 * extra controls the bottom bar and its shadow. Both start hidden; they fade in after a successful
 * load only in edit mode. The vEdit text opens ScenicSpotProvinceActivity.
 */
package com.android.travelorange.business.guide

import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.anim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.WxScenicSpotStatInfo
import com.android.travelorange.initialPullEvent
import com.android.travelorange.startActivity
import com.binaryfork.spanny.Spanny
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import `in`.srain.cube.views.ptr.PtrFrameLayout

class ScenicSpotActivity : BaseActivity() {

    /**
     * Read once from the intent in onCreate, defaulting to false. It is used both for the initial
     * visibility and after each successful load.
     */
    private var edit: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scenic_spot_activity)

        edit = intent.getBooleanExtra("edit", false)

        val layout = findViewById<PtrFrameLayout>(R.id.layRefresh)
        // The pull gesture reruns the same request that onCreate issues, so a refresh repaints
        // every list.
        layout.initialPullEvent(
                Runnable {
                    requestLocationSelfScenicSpot()
                },
                findViewById<ScrollView>(R.id.layScroll),
                "material",
                true)

        findViewById<TextView>(R.id.vEdit).setOnClickListener {
            startActivity(ScenicSpotProvinceActivity::class.java)
        }

        // In edit mode INVISIBLE reserves the space, so the later fade-in does not push the layout
        // around. Otherwise GONE removes the bar, and onSuccess never reveals it.
        arrayOf<View>(
                findViewById(R.id.vShadow),
                findViewById(R.id.layBottom)).forEach {
            it.visibility = if (edit) View.INVISIBLE else View.GONE
        }

        // Initial load, made without waiting for a pull.
        requestLocationSelfScenicSpot()
    }

    private fun requestLocationSelfScenicSpot() {
        requester()
                .locationSelfScenicSpot()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<WxScenicSpotStatInfo, WxScenicSpotStatInfo>() {
                    // Every list is forced with !!, so a response with any null list throws here
                    // before any list is drawn. The three resets run before the content fade-in,
                    // so the content appears already filled.
                    override fun onSuccess(o: WxScenicSpotStatInfo) {
                        resetScenicSpot(o.sightList!!)
                        resetCity(o.cityList!!)
                        resetProvince(o.provinceList!!)

                        findViewById<LinearLayout>(R.id.layContent).anim(R.anim.fade_in, 0)
                        // Repeats on every successful refresh, so the bottom bar fades in again
                        // each time while in edit mode.
                        if (edit) {
                            arrayOf<View>(
                                    findViewById(R.id.layBottom),
                                    findViewById(R.id.vShadow)).forEach {
                                it.anim(R.anim.fade_in, 0)
                            }
                        }
                    }
                }.ui(ReqUi().pull(findViewById(R.id.layRefresh))))
    }

    /**
     * Sets both counters from the list size. For example, 5 spots gives "景点 5" and "5个". A new
     * adapter replaces the old one, so the tags are fully rebuilt.
     */
    private fun resetScenicSpot(list: List<ScenicSpotInfo>) {
        findViewById<TextView>(R.id.vScenicSpotCount1).text = "景点 ${list.size}"
        findViewById<TextView>(R.id.vScenicSpotCount).text = "${list.size}个"
        findViewById<TagFlowLayout>(R.id.layScenicSpot).adapter = object : TagAdapter<ScenicSpotInfo>(list) {
            override fun getView(parent: FlowLayout, position: Int, s: ScenicSpotInfo): View? {
                val tagView = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_tag_content, parent, false)
                val vValue = tagView.findViewById<TextView>(R.id.vValue)

                // lv picks the text colour, the background selector and the suffix. For example,
                // sightName "A" with lv 2 shows "A | 一般" in 0xff44c899 with the tag2 selector. An
                // lv outside 0 to 3 leaves the inflated TextView as the layout defines it, without
                // the name.
                if (s.lv == 0) {
                    vValue.setTextColor(0xff333333.toInt())
                    vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag0_selector)
                    vValue.text = s.sightName
                } else if (s.lv == 1) {
                    vValue.setTextColor(0xff6771a6.toInt())
                    vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag1_selector)
                    vValue.text = "${s.sightName} | 了解"
                } else if (s.lv == 2) {
                    vValue.setTextColor(0xff44c899.toInt())
                    vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag2_selector)
                    vValue.text = "${s.sightName} | 一般"
                } else if (s.lv == 3) {
                    vValue.setTextColor(0xffec7464.toInt())
                    vValue.setBackgroundResource(R.drawable.scenic_spot_edit_tag3_selector)
                    vValue.text = "${s.sightName} | 精通"
                }

                return tagView
            }
        }
    }


    private fun resetCity(list: List<CityInfo>) {
        findViewById<TextView>(R.id.vCityCount1).text = "城市 ${list.size}"
        findViewById<TextView>(R.id.vCityCount).text = "${list.size}个"
        // Each city tag is built as a Spanny: the plain name, a " | " coloured 0xffdddddd, the
        // cityNum coloured 0xff09a9b7, then "个景点". For example, a city with cityNum 3 reads "name
        // | 3个景点".
        findViewById<TagFlowLayout>(R.id.layCity).adapter = object : TagAdapter<CityInfo>(list) {
            override fun getView(parent: FlowLayout, position: Int, s: CityInfo): View? {
                val tagView = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_tag_content, parent, false)
                val vValue = tagView.findViewById<TextView>(R.id.vValue)

                vValue.setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                vValue.text = Spanny()
                        .append("${s.cityName}")
                        .append(" | ", ForegroundColorSpan(0xffdddddd.toInt()))
                        .append("${s.cityNum}", ForegroundColorSpan(0xff09a9b7.toInt()))
                        .append("个景点")

                return tagView
            }
        }
    }

    /**
     * Uses the same CityInfo type and tag layout as resetCity, but shows only provinceName as
     * plain text on the gray stroked background.
     */
    private fun resetProvince(list: List<CityInfo>) {
        findViewById<TextView>(R.id.vProvinceCount1).text = "省份 ${list.size}"
        findViewById<TextView>(R.id.vProvinceCount).text = "${list.size}个"
        findViewById<TagFlowLayout>(R.id.layProvince).adapter = object : TagAdapter<CityInfo>(list) {
            override fun getView(parent: FlowLayout, position: Int, s: CityInfo): View? {
                val tagView = LayoutInflater.from(parent.context).inflate(R.layout.scenic_spot_edit_tag_content, parent, false)
                val vValue = tagView.findViewById<TextView>(R.id.vValue)

                vValue.setBackgroundResource(R.drawable.b_gray_cccccc_stroke_round_2_shape)
                vValue.text = s.provinceName

                return tagView
            }
        }
    }
}
