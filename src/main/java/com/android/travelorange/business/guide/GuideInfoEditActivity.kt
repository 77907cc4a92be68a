/*
 * Lets a signed-in guide edit their profile and submit it: avatar, life photo, nickname, area,
 * birthday, gender, years leading tours, minimum fee and familiar cities. onCreate wires each row
 * to a picker dialog or to another activity started for a result. refreshGuideInfoProperties then
 * fills the screen and the tmp* fields from App.get().currentUser. Choices stay in those fields
 * and in the two tag lists until the submit button runs requestApplyEdit, which checks them, sends
 * one editPersonInfo request and, on success, copies the same values into the cached user before
 * finishing. Picture changes are written to the cached user as soon as their activity returns.
 */
package com.android.travelorange.business.guide

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.LocationInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncTask
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.account.GuideEditAvatarActivity
import com.android.travelorange.business.account.GuideEditLifeIconActivity
import com.android.travelorange.business.account.ObjPropertiesEditor
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.business.search.SwitchCityActivity
import com.android.travelorange.calendar
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.info
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.setDrawableLeft
import com.android.travelorange.spWrite
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SheetDialog2
import com.android.travelorange.view.picker.DatePickerDialog
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.guide_info_edit_activity.*
import java.util.Calendar

/**
 * 导游基本信息编辑
 */
class GuideInfoEditActivity : BaseActivity() {

    /**
     * Gap in pixels between tags: each tag wrapper gets half of it on the left and right and all
     * of it below, and createItemView subtracts three of it when sizing a column.
     */
    val space: Int = convertDpToPx(this, 8.0F)
    /**
     * Index into guideCosts of the highlighted fee tag; requestApplyEdit maps it back to 0, 200,
     * 300, 400 or 500.
     */
    var guideCostIdx: Int = 0
    /**
     * Fee tags in ascending order; the position of each tag is the value stored in guideCostIdx.
     */
    val guideCosts: List<String>
    /**
     * Label of the first tag in endLocations; tapping it clears the selected cities, and an empty
     * selection is what submits as no limit.
     */
    private val locationUnlimitFlag: String
    /**
     * Tags shown for familiar cities: the no-limit label first, "+" last and cities in between;
     * new cities are inserted just before "+" so it stays at the end.
     */
    var endLocations: MutableList<String>
    /**
     * Cities the guide has selected; each one is also present in endLocations, and an empty list
     * highlights the no-limit tag.
     */
    private val inputEndLocationList: MutableList<String>

    /**
     * Nickname to submit; filled from the profile and replaced only by a non-blank result from
     * PropertyEditActivity.
     */
    private var tmpNickname: String? = null
    /**
     * Null until a birthday is loaded or picked, and while null, submission is refused.
     */
    private var birthdayTime: Calendar? = null
    /**
     * 1 is male and 0 is female; any other value, such as the initial 2, fails the gender check in
     * requestApplyEdit.
     */
    private var tmpGender: Int = 2
    /**
     * Stored tour-years code, 2 to 5, matching the four menu entries in order; null or any other
     * value fails validation.
     */
    private var tmpTourIdx: Int? = null

    /**
     * Sets defaults before the profile is read, so a profile with no familiar cities shows just
     * the no-limit tag and "+".
     */
    init {
        guideCosts = listOf("给钱就走", "￥200以上", "￥300以上", "￥400以上", "￥500以上")
        locationUnlimitFlag = "哪都能带"
        endLocations = ArrayList()
        endLocations.add(locationUnlimitFlag)
        endLocations.add("+")
        inputEndLocationList = ArrayList()
    }

    /**
     * Each click handler only updates a field and its view, or launches another activity whose
     * answer arrives in onActivityResult; nothing is sent until vSubmit is tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_info_edit_activity)
        layAvatar.setOnClickListener {
            // Does nothing without a signed-in user; the current URL, or an empty string, is
            // passed as pictureUrl.
            App.get().currentUser?.let { info ->
                startActivityForResult(
                        this, GuideEditAvatarActivity::class.java,
                        RequestCode.AVATAR_PICTURE,
                        arrayOf("pictureUrl"),
                        arrayOf(info.icon ?: ""))
            }
        }
        layLifePicture.setOnClickListener {
            App.get().currentUser?.let { info ->
                startActivityForResult(
                        this, GuideEditLifeIconActivity::class.java,
                        RequestCode.LIFE_PICTURE,
                        arrayOf("pictureUrl"),
                        arrayOf(info.lifeIcon ?: ""))
            }
        }
        // Opens the generic text editor with a 20-character limit; the "nickname" action is echoed
        // back so onActivityResult can tell which property was edited.
        layNickname.setOnClickListener {
            if (App.get().currentUser != null) {
                startActivityForResult(
                        this, PropertyEditActivity::class.java,
                        RequestCode.PROPERTY_EDIT,
                        arrayOf("title", "content", "maxLength", "action"),
                        arrayOf("设置昵称", tmpNickname ?: "", 20.toString(), "nickname"))
            }
        }
        // Shares RequestCode.AREA with the "+" tag; the "area" action is what onActivityResult
        // checks to write the result into vArea instead of the familiar cities.
        layArea?.setOnClickListener {
            startActivityForResult(
                    this, SwitchCityActivity::class.java, RequestCode.AREA,
                    arrayOf("action"), arrayOf("area"))
        }
        layBirthday.setOnClickListener {
            val builder = DatePickerDialog.Builder(this)
            // Reopening the picker starts at the last accepted date.
            birthdayTime?.let {
                builder.setDefaultValue(it)
            }
            builder.setTitle("请选择生日")
            builder.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
                override fun onDateSelected(c: Calendar) {
                    // A date after now shows an error and leaves birthdayTime and the label
                    // unchanged.
                    if (c.after(Calendar.getInstance())) {
                        Candy.sneakerError(this@GuideInfoEditActivity, "生日不能超过今天")
                    } else {
                        birthdayTime = c
                        vBirthday.text = info(c, "yyyy-MM-dd")
                    }
                }
            })
            val picker = builder.create()
            picker.show()
        }
        // Selecting one gender restyles both buttons, so exactly one looks selected after either
        // tap.
        vGenderMale.setOnClickListener {
            tmpGender = 1
            vGenderMale.setTextColor(0xFFFFFFFF.toInt())
            vGenderMale.setDrawableLeft(R.mipmap.guide_info_edit_male_selected)
            vGenderMale.setBackgroundResource(R.drawable.guide_info_edit_gender_male_selected_shape)
            vGenderFemale.setTextColor(0xFF999999.toInt())
            vGenderFemale.setDrawableLeft(R.mipmap.guide_info_edit_female_normal)
            vGenderFemale.setBackgroundResource(R.drawable.guide_info_edit_gender_normal_shape)
        }
        vGenderFemale.setOnClickListener {
            tmpGender = 0
            vGenderMale.setTextColor(0xFF999999.toInt())
            vGenderMale.setDrawableLeft(R.mipmap.guide_info_edit_male_normal)
            vGenderMale.setBackgroundResource(R.drawable.guide_info_edit_gender_normal_shape)
            vGenderFemale.setTextColor(0xFFFFFFFF.toInt())
            vGenderFemale.setDrawableLeft(R.mipmap.guide_info_edit_female_selected)
            vGenderFemale.setBackgroundResource(R.drawable.guide_info_edit_gender_female_selected_shape)
        }
        layTourTime.setOnClickListener {
            val builder = SheetDialog2.Builder(this)
                    .setTitle("选择带团年限")
                    .setMenu(listOf("1年以下", "1~3年", "3~5年", "5年以上"))
            // Translates the stored code back to a menu position, for example code 4 preselects
            // the third entry; any other code gives -1.
            val tourIdx = this.tmpTourIdx
            if (tourIdx != null) {
                val selectedIdx = when (tourIdx) {
                    2 -> 0
                    3 -> 1
                    4 -> 2
                    5 -> 3
                    else -> -1
                }
                builder.setCurrentIdx(selectedIdx)
            }
            // Dismisses first, then maps the chosen position to its label and code; position 0
            // stores 2, so each code is one above its position plus one.
            val sheet = builder.setOnConfirmListener(object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    when (which) {
                        0 -> {
                            vTourTime.text = "1年以下"
                            tmpTourIdx = 2
                        }

                        1 -> {
                            vTourTime.text = "1~3年"
                            tmpTourIdx = 3
                        }

                        2 -> {
                            vTourTime.text = "3~5年"
                            tmpTourIdx = 4
                        }

                        3 -> {
                            vTourTime.text = "5年以上"
                            tmpTourIdx = 5
                        }
                    }
                }
            }).create()
            sheet.show()
        }
        vSubmit.setOnClickListener { requestApplyEdit() }
        // Runs after the listeners are set, filling views and state from the cached profile.
        refreshGuideInfoProperties()
    }

    /**
     * Copies the cached profile into both the views and the tmp* fields, so an untouched form
     * resubmits the same values; with no signed-in user, nothing is filled and the layout defaults
     * remain.
     */
    private fun refreshGuideInfoProperties() {
        val info = App.get().currentUser
        if (info != null) {
            info.icon.asImageInto(vAvatar, GlideOptions.Circle, null)
            info.lifeIcon.asImageInto(vLifePicture, GlideOptions.CenterCrop, null)
            vNickname.text = info.nickName
            tmpNickname = info.nickName
            vArea.text = info.location
            // Birthday is kept in seconds; null and 0 both mean unset and leave birthdayTime null,
            // so submission asks for one.
            if (info.birthday == null || info.birthday == 0L) {
                vBirthday.text = ""
            } else {
                birthdayTime = calendar(info.birthday)
                vBirthday.text = secondsDayTimeInfo(info.birthday, "yyyy-MM-dd")
            }
            // A profile with no gender value leaves it as not chosen.
            tmpGender = info.gender ?: 2
            // Only these two values restyle the buttons; any other gender leaves them as the
            // layout draws them.
            if (info.gender == GuideInfo.GENDER_MALE) {
                vGenderMale.setTextColor(0xFFFFFFFF.toInt())
                vGenderMale.setDrawableLeft(R.mipmap.guide_info_edit_male_selected)
                vGenderMale.setBackgroundResource(R.drawable.guide_info_edit_gender_male_selected_shape)
                vGenderFemale.setTextColor(0xFF999999.toInt())
                vGenderFemale.setDrawableLeft(R.mipmap.guide_info_edit_female_normal)
                vGenderFemale.setBackgroundResource(R.drawable.guide_info_edit_gender_normal_shape)
            } else if (info.gender == GuideInfo.GENDER_FEMALE) {
                vGenderMale.setTextColor(0xFF999999.toInt())
                vGenderMale.setDrawableLeft(R.mipmap.guide_info_edit_male_normal)
                vGenderMale.setBackgroundResource(R.drawable.guide_info_edit_gender_normal_shape)
                vGenderFemale.setTextColor(0xFFFFFFFF.toInt())
                vGenderFemale.setDrawableLeft(R.mipmap.guide_info_edit_female_selected)
                vGenderFemale.setBackgroundResource(R.drawable.guide_info_edit_gender_female_selected_shape)
            }
            vTourTime.text = info.tourTime()
            // The raw code is kept for the tour-years dialog and the submit check, while the label
            // comes from tourTime().
            tmpTourIdx = info.tourTime
            // Rebuilds both lists from the profile: every city with a non-empty name is shown and
            // selected, so a profile with cities opens with all of them highlighted and the
            // no-limit tag not.
            info.familiar?.let {
                endLocations = ArrayList()
                inputEndLocationList.clear()
                endLocations.add(locationUnlimitFlag)
                it.forEach { location ->
                    if (!(location.cityName.isNullOrEmpty())) {
                        endLocations.add(location.cityName!!)
                        inputEndLocationList.add(location.cityName!!)
                    }
                }
                endLocations.add("+")
            }
            // Rounds the stored fee down to the nearest tag, for example 350 selects index 2 and
            // is resubmitted as 300; anything under 200 selects index 0.
            info.minServiceCharge?.let {
                guideCostIdx = when {
                    it >= 500 -> 4
                    it >= 400 -> 3
                    it >= 300 -> 2
                    it >= 200 -> 1
                    else -> 0
                }
            }
            resetEndLocationAdapter()
            resetGuideCostAdapter()
        }
    }

    /**
     * Builds a fresh adapter over guideCosts; tapping a tag sets guideCostIdx and calls this
     * again, which is how the highlight moves, so exactly one fee is shown selected.
     */
    fun resetGuideCostAdapter() {
        layGuideCost.adapter = object : TagAdapter<String>(guideCosts) {
            override fun getView(parent: FlowLayout, position: Int, content: String): View {
                val item = createItemView(content, parent.context)
                if (guideCostIdx == position) {
                    item.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    item.setTextColor(0xFFFFA100.toInt())
                } else {
                    item.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    item.setTextColor(0xFF333333.toInt())
                }
                item.setOnClickListener {
                    guideCostIdx = position
                    resetGuideCostAdapter()
                }
                // The item is wrapped in a FrameLayout so the margins derived from space apply
                // around the tag.
                val wrapper = FrameLayout(parent.context)
                val lp = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.leftMargin = space / 2
                lp.rightMargin = space / 2
                lp.bottomMargin = space
                wrapper.layoutParams = lp
                wrapper.addView(item)
                return wrapper
            }
        }
    }

    /**
     * Rebuilds the familiar-city tags from endLocations; each tap changes inputEndLocationList and
     * calls this again to redraw the highlights.
     */
    fun resetEndLocationAdapter() {
        layEndLocation.adapter = object : TagAdapter<String>(endLocations) {
            override fun getView(parent: FlowLayout, position: Int, content: String): View {
                val item = createItemView(content, parent.context)
                // The no-limit tag at position 0 is highlighted only when no city is selected; a
                // city tag is highlighted when its city is in the selection.
                if ((inputEndLocationList.isEmpty() && position == 0) || inputEndLocationList.contains(content)) {
                    item.setBackgroundResource(R.drawable.demand_filter_selected_selector2)
                    item.setTextColor(0xFFFFA100.toInt())
                } else {
                    item.setBackgroundResource(R.drawable.demand_filter_normal_selector2)
                    item.setTextColor(0xFF333333.toInt())
                }
                item.setOnClickListener {
                    // Tapping no-limit drops all selected cities but keeps their tags. "+" opens
                    // the city search and returns before redrawing, since the list changes only
                    // when the result arrives. Any other tag toggles its city.
                    if (content == locationUnlimitFlag) {
                        inputEndLocationList.clear()
                    } else if (content == "+") {
                        startActivityForResult(
                                this@GuideInfoEditActivity,
                                SwitchCityActivity::class.java, RequestCode.AREA,
                                arrayOf("action"), arrayOf("endLocation"))
                        return@setOnClickListener
                    } else if (inputEndLocationList.contains(content)) {
                        inputEndLocationList.remove(content)
                    } else {
                        inputEndLocationList.add(content)
                    }
                    resetEndLocationAdapter()
                }
                val wrapper = FrameLayout(parent.context)
                val lp = ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.leftMargin = space / 2
                lp.rightMargin = space / 2
                lp.bottomMargin = space
                wrapper.layoutParams = lp
                wrapper.addView(item)
                return wrapper
            }
        }
    }

    /**
     * Builds one tag whose minimum width fits four per row: screen width less 30dp of padding and
     * three gaps, divided by 4. With a 1080-pixel screen, 30dp converting to 90 and space at 24,
     * that is (1080 - 90 - 72) / 4 = 229 pixels.
     */
    fun createItemView(content: String, context: Context): TextView {
        val width: Int = (Candy.screenWidth - convertDpToPx(this, 30.0F) - space * 3) / 4
        val item = TextView(context)
        item.textSize = 11.0F
        item.text = content
        item.gravity = Gravity.CENTER
        item.setSingleLine(true)
        item.minHeight = convertDpToPx(item, 30.0F)
        item.minWidth = width
        val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        item.layoutParams = lp
        return item
    }

    /**
     * Acts only when resultCode is RESULT_OK; cancelled results and other request codes change
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                val action = data?.getStringExtra("action")
                if ("nickname" == action) {
                    // This local shadows the field; inside the Runnable, this.tmpNickname refers
                    // to the activity's field.
                    val tmpNickname = data!!.getStringExtra("result")
                    // An unchanged nickname does nothing; otherwise the update is passed to
                    // asyncTask with 200L, and a blank name shows a toast and keeps the previous
                    // one.
                    if (vNickname.text != tmpNickname) {
                        asyncTask(Runnable {
                            if (tmpNickname.isBlank()) {
                                toast("昵称不能为空")
                            } else {
                                vNickname.text = tmpNickname
                                this.tmpNickname = tmpNickname
                            }
                        }, 200L)
                    }
                }
            }
        } else if (requestCode == RequestCode.LIFE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The new life picture is stored on the cached user right away, whether or not the
                // form is later submitted; an empty URL keeps the old one, and the image is
                // reloaded either way.
                val info = App.get().currentUser
                info?.let {
                    val pictureUrl = data?.getStringExtra("pictureUrl")
                    if (!(pictureUrl.isNullOrEmpty())) {
                        info.lifeIcon = pictureUrl
                        App.get().currentUser = info
                    }
                    info.lifeIcon.asImageInto(vLifePicture, GlideOptions.CenterCrop, null)
                }
            }
        } else if (requestCode == RequestCode.AVATAR_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                val info = App.get().currentUser
                info?.let {
                    val pictureUrl = data?.getStringExtra("pictureUrl")
                    // Unlike the life picture, the avatar view is reloaded only when a non-empty
                    // URL came back.
                    if (!(pictureUrl.isNullOrEmpty())) {
                        info.icon = pictureUrl
                        App.get().currentUser = info
                        info.icon.asImageInto(vAvatar, GlideOptions.Circle, null)
                    }
                }
            }
        } else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is JSON for a SearchCityAndScenicSpotResultAdapter.Item; an empty
                // result or an item with an empty name is ignored.
                val result = data?.getStringExtra("result")

                if (!(result.isNullOrEmpty())) {
                    val item = fromJson(
                            this, result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)

                    val city = item.content!!.name
                    if (!(city.isNullOrEmpty())) {
                        // The returned action tells the two requests apart: "area" sets the
                        // location label, and "endLocation" adds a familiar city.
                        var action: String? = data!!.getStringExtra("action")
                        if ("area" == action) {
                            vArea.text = city
                        } else if ("endLocation" == action) {
                            // Adding a city that is already present only reselects it; a new city
                            // is inserted before the trailing "+", so [no-limit, A, +] becomes
                            // [no-limit, A, B, +].
                            if (!inputEndLocationList.contains(city!!)) {
                                inputEndLocationList.add(city!!)
                            }
                            if (!endLocations.contains(city!!)) {
                                endLocations.add(endLocations.size - 1, city!!)
                            }
                            resetEndLocationAdapter()
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates in order nickname, gender, tour years, birthday and area, showing a toast for the
     * first failure only and sending nothing.
     */
    private fun requestApplyEdit() {
        if (tmpNickname.isNullOrEmpty()) {
            toast("请设置昵称")
        } else if (tmpGender != 0 && tmpGender != 1) {
            toast("请设置性别")
        } else if (tmpTourIdx == null || tmpTourIdx != 2 && tmpTourIdx != 3 && tmpTourIdx != 4
                && tmpTourIdx != 5) {
            toast("请设置带团年限")
        } else if (birthdayTime == null) {
            toast("请设置出生日期")
        } else if (vArea.text.isNullOrEmpty()) {
            toast("请设置所在地")
        } else {
            // Converts the selected fee tag to the minimum charge sent; index 3, for example,
            // sends 400.
            val tmpMinServiceCharge = when (guideCostIdx) {
                0 -> 0
                1 -> 200
                2 -> 300
                3 -> 400
                4 -> 500
                else -> 0
            }
            // An empty selection is sent as familiarType 1 with no cities, meaning no limit;
            // otherwise it is type 2 with a copy of the selected names.
            val gl = GuideInfoLocationForUpload();
            if (inputEndLocationList.isEmpty()) {
                gl.familiarType = 1
                gl.cityName = ArrayList()
            } else {
                gl.familiarType = 2
                gl.cityName = ArrayList()
                inputEndLocationList.forEach {
                    gl.cityName!!.add(it)
                }
            }
            // All values are sent as strings; the birthday goes in seconds and the familiar cities
            // as the JSON of gl.
            val modifiedProperties = ObjPropertiesEditor
                    .editBuild()
                    .append("nickName", "$tmpNickname")
                    .append("location", "${vArea.text}")
                    .append("birthday", "${timeInSeconds(birthdayTime!!)}")
                    .append("gender", "$tmpGender")
                    .append("tourTime", "$tmpTourIdx")
                    .append("minServiceCharge", "$tmpMinServiceCharge")
                    .append("familiar", toJson(this, gl))
                    .create()
            requester(this)
                    .editPersonInfo(modifiedProperties)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        // After success, mirrors the submitted values into the cached user so
                        // other screens see them without reloading, then finishes this activity
                        // through asyncTask.
                        override fun onSuccess(empty: EmptyEntity) {
                            toast("资料已更新")
                            val newGl = ArrayList<LocationInfo>();

                            gl.cityName.forEach {
                                val location = LocationInfo()
                                location.cityName = it
                                newGl.add(location)
                            }

                            App.get().currentUser?.let { info ->
                                info.nickName = tmpNickname
                                info.location = "${vArea.text}"
                                info.birthday = timeInSeconds(birthdayTime!!)
                                info.gender = tmpGender
                                info.tourTime = tmpTourIdx
                                info.minServiceCharge = tmpMinServiceCharge
                                info.familiar = newGl
                                // Also passes the new familiar list as JSON to spWrite under
                                // "account", with a key that includes the user id.
                                info.familiar?.let {
                                    spWrite(info, "account",
                                            "familiar#${info.userId}",
                                            toJson(info, it))
                                }
                                App.get().currentUser = info
                            }
                            this@GuideInfoEditActivity.asyncTask(Runnable {
                                finish()
                            })
                        }
                    }.ui(ReqUi()
                            .disable(vSubmit)
                            .loadingDialog(this, "更新中"))
                    )
        }
    }

}
