/*
 * Lets the user set up one scenic-spot entry for a live group trip and returns it to the caller as
 * JSON. The city comes from the "location" extra or from SearchCityActivity. The scenic spot comes
 * from LiveGroupTripScenicSpotActivity, which opens only once a city is set. Both pick results
 * arrive through onActivityResult and are kept in cityInfo and ss, while sheet dialogs and the
 * switch listener update the fee fields. On submit the fields and text inputs are checked and
 * packed into a LiveScenicSpotSetInfo, which is returned under "liveScenicSpotSetInfo" before the
 * activity finishes.
 */
package com.android.travelorange.business.live

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.fromJson
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.startActivityForResult
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.LiveScenicSpotInfo
import com.android.travelorange.api.resp.LiveScenicSpotSetInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.SwitchView
import com.garbelor.guide.question.R

/**
 * 设置景区
 */
class LiveGroupTripItemEditActivity : BaseActivity() {

    /**
     * Set from the "location" extra or an AREA result, and required both before the spot search
     * can open and before submit.
     */
    private var cityInfo : CityInfo? = null
    /**
     * The chosen scenic spot, cleared whenever the picked city has a different id, so a spot from
     * the previous city is never submitted with the new one.
     */
    private var ss : ScenicSpotInfo? = null

    /**
     * Copied into feeType on submit; onCreate resets it to 1 and the pay-type dialog only ever
     * sets 1 or 0.
     */
    var payType : Int = 1 // 1按景区讲解剩余进度 0一口价
    /**
     * Copied into percentage on submit; the dialog offers 50 to 100 in steps of 10, and 100 is the
     * entry labelled as forbidding free joining.
     */
    var percent : Int = 80

    /**
     * Follows the switch after each click; it decides whether the fee base is required and is sent
     * as isAllowJoin 1 or 0.
     */
    private var isSupportOther: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.live_group_scenic_spot_edit_activity)

        val location = intent.getStringExtra("location")
        cityInfo = location?.let { fromJson(this, it, CityInfo::class.java) }

        // 所在城市
        findViewById<LinearLayout>(R.id.layLocation).setOnClickListener {
            // The AREA result is applied only when the returned "action" extra equals "location",
            // as checked in onActivityResult.
            startActivityForResult(this, SearchCityActivity::class.java, RequestCode.AREA, arrayOf("action"), arrayOf("location"))
        }
        // The initial city comes only from the "location" extra, parsed as CityInfo JSON; without it none is shown.
        findViewById<TextView>(R.id.vLocation).text = cityInfo?.name

        // 添加景区
        findViewById<LinearLayout>(R.id.layScenicSpot).setOnClickListener {
            // The spot search needs the city, which is passed to it as CityInfo JSON under
            // "cityInfo".
            if (cityInfo == null) {
                toast(this, "请先选择城市")
                return@setOnClickListener
            }
            startActivityForResult(this, LiveGroupTripScenicSpotActivity::class.java, RequestCode.SEARCH_STAY_ADDRESS, arrayOf("cityInfo"), arrayOf(toJson(this, cityInfo)))
        }

        // 费用计算方式
        payType = 1
        findViewById<TextView>(R.id.vPayType).text = "按景区讲解剩余进度"
        // Each menu entry dismisses the sheet, stores the code and rewrites the label, so the
        // field and the label stay in step.
        findViewById<LinearLayout>(R.id.layPayType).setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("按景区讲解剩余进度", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        payType = 1
                        findViewById<TextView>(R.id.vPayType).text = "按景区讲解剩余进度"
                    })
                    .addMenu("一口价", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        payType = 0
                        findViewById<TextView>(R.id.vPayType).text = "一口价"
                    })
                    .create().show()
        }

        // 费用比例
        findViewById<TextView>(R.id.vPricePercent).text = "80%"
        // Same pattern as the pay-type sheet: each entry stores the number in percent and shows it
        // in vPricePercent.
        findViewById<LinearLayout>(R.id.layPricePercent).setOnClickListener {
            SheetDialog.Builder(this)
                    .addMenu("50%", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 50
                        findViewById<TextView>(R.id.vPricePercent).text = "50%"
                    })
                    .addMenu("60%", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 60
                        findViewById<TextView>(R.id.vPricePercent).text = "60%"
                    })
                    .addMenu("70%", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 70
                        findViewById<TextView>(R.id.vPricePercent).text = "70%"
                    })
                    .addMenu("80%", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 80
                        findViewById<TextView>(R.id.vPricePercent).text = "80%"
                    })
                    .addMenu("90%", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 90
                        findViewById<TextView>(R.id.vPricePercent).text = "90%"
                    })
                    .addMenu("100%(禁止免费加入)", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        percent = 100
                        findViewById<TextView>(R.id.vPricePercent).text = "100%"
                    })
                    .create().show()
        }

        // 是否允许他人加入
        findViewById<SwitchView>(R.id.vPermission).setOnClickListener {
            // isOpened is read inside the click handler, so the field takes the switch's state at
            // that point, and layOther is visible only while joining is allowed.
            isSupportOther = findViewById<SwitchView>(R.id.vPermission).isOpened
            findViewById<LinearLayout>(R.id.layOther).visibility = if (isSupportOther) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // 提交
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {

            // Checks run in order and stop at the first missing value with a toast: city, spot,
            // duration, then the fee base, which is required only when joining is allowed.
            if (cityInfo == null) {
                toast(this, "请设置入城市")
                return@setOnClickListener
            }

            if (ss == null) {
                toast(this, "请设置景区")
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.vTime).text.isNullOrEmpty()) {
                toast(this, "请设置预计讲解时长")
                return@setOnClickListener
            }

            if (isSupportOther) { // 支持他人加入
                if (findViewById<EditText>(R.id.vPayPrice).text.isNullOrEmpty()) {
                    toast(this, "请设置费用基数")
                    return@setOnClickListener
                }
            }

            val lssi = LiveScenicSpotSetInfo()
            lssi.showTime = findViewById<EditText>(R.id.vTime).text.toString().toInt()
            lssi.isAllowJoin = if (isSupportOther) 1 else 0
            lssi.feeType = payType
            // 不允许他人加入时费用可不填
            lssi.fee = findViewById<EditText>(R.id.vPayPrice).text.toString().toIntOrNull() ?: 0
            lssi.percentage = percent
            // ss is non-null here because of the check above; its id is converted to Int and
            // stored both at the top level and in the nested ssInfo.
            lssi.sightId = ss!!.id.toInt()
            lssi.ssInfo = LiveScenicSpotInfo()
            lssi.ssInfo!!.sightId = lssi.sightId
            lssi.ssInfo!!.sightName = ss!!.name
            lssi.ssInfo!!.pics = ss!!.pics
            lssi.ssInfo!!.ci = cityInfo

            // The caller receives the result as JSON under "liveScenicSpotSetInfo" and has to
            // parse it back as LiveScenicSpotSetInfo.
            setResultAndFinish(this, arrayOf("liveScenicSpotSetInfo"), arrayOf(toJson(this, lssi)))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result that is not RESULT_OK, or that has an empty payload, leaves the current state
        // unchanged.
        if (requestCode == RequestCode.AREA) {
            if (resultCode == RESULT_OK) {
                val json = data?.getStringExtra("result")
                if (json.isNullOrEmpty()) return
                val t = fromJson(this, json!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                val city = t.content!!.name
                if (!city.isNullOrEmpty()) {
                    if (data?.getStringExtra("action") == "location") { // 定位地
                        // Example: with current city id 1, a result with cityId 2 clears ss and
                        // the spot label, while a result with cityId 1 keeps the chosen spot.
                        if (cityInfo?.id != t.cityId) {
                            ss = null
                            findViewById<TextView>(R.id.vScenicSpot).text = ""
                        }
                        // The new CityInfo carries only the id and name taken from the search item
                        // and replaces the previous object.
                        cityInfo = CityInfo()
                        cityInfo!!.id = t.cityId
                        cityInfo!!.name = t.content!!.name

                        findViewById<TextView>(R.id.vLocation).text = city
                    }
                }
            }
        } else if (requestCode == RequestCode.SEARCH_STAY_ADDRESS) {
            if (resultCode == RESULT_OK) {
                val json = data?.getStringExtra("scenicSpot")
                if (json.isNullOrEmpty()) return

                // The spot arrives as ScenicSpotInfo JSON under "scenicSpot" and replaces any
                // earlier choice.
                ss = fromJson(this, json!!, ScenicSpotInfo::class.java)
                findViewById<TextView>(R.id.vScenicSpot).text = ss!!.name
            }
        }
    }

}
