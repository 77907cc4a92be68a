/*
 * Shows the signed-in user's profile so it can be completed, lets the user edit each field through
 * child screens or a gender sheet, and submits every field in one request. onCreate wires each row
 * and then fills the screen from App.get().currentUser. Results come back through
 * onActivityResult, which updates both the visible views and propertiesMap. propertiesMap is what
 * gets submitted: requestCompletePersonInfo checks its required keys, sends all entries to
 * editPersonInfo, and on success copies them into the current user before opening
 * QuestionHomeActivity. Familiar cities and tags are edited as lists and stored in the map joined
 * with Candy.DOT_SEPARATOR.
 */
package com.garbelor.guide.question.business.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Bus
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.RequestCode
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.business.PropertyEditActivity
import com.garbelor.guide.question.business.question.QuestionHomeActivity
import com.garbelor.guide.question.business.search.SearchCityActivity
import com.garbelor.guide.question.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.startActivityForResult
import com.garbelor.guide.question.asImageInto
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.sneakerError
import com.garbelor.guide.question.startActivity
import com.garbelor.guide.question.postEvent
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.SheetDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.account_info_complete_activity.*

class AccountInfoCompleteActivity : BaseActivity() {

    // Pending profile values, keyed by the property names sent to editPersonInfo. Every key
    // present here is submitted, whether the user changed it or it was only loaded by
    // refreshPersonProperties.
    private val propertiesMap = HashMap<String, String>()
    // Familiar cities shown as removable tags. After each change, propertiesMap["familiarPlace"]
    // is rewritten with this list joined by Candy.DOT_SEPARATOR.
    private val inputFamiliarCities = mutableListOf<String>()
    // The user's tags, kept in step with propertiesMap["guideKeyword"] the same way as the
    // familiar cities.
    private val inputMyTags = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_complete_activity)

        // The current picture URL is passed as "pictureUrl" so the child screen can show it.
        // Nothing opens when no user is signed in.
        layAvatar?.setOnClickListener {
            App.get().currentUser?.run {
                val args = arrayOf("pictureUrl")
                val values = arrayOf(icon)
                startActivityForResult(AccountAvatarSetActivity::class.java, RequestCode.AVATAR_PICTURE, args, values)
            }
        }
        layLifePicture?.setOnClickListener {
            App.get().currentUser?.run {
                val args = arrayOf("pictureUrl")
                val values = arrayOf(lifeIcon)
                startActivityForResult(AccountLifePictureSetActivity::class.java, RequestCode.LIFE_PICTURE, args, values)
            }
        }
        // Nickname and motto share PropertyEditActivity and RequestCode.PROPERTY_EDIT. The
        // "action" value comes back in the result and tells onActivityResult which field to
        // update. maxLength goes as a string because every value in the array is a String.
        layNickname?.setOnClickListener {
            val args = arrayOf("title", "content", "maxLength", "action")
            val values = arrayOf("设置昵称", vNickname.text.toString(), 20.toString(), "nickname")
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT, args, values)
        }
        // The sheet maps 男 to "1" and 女 to "0". This matches refreshPersonProperties, where gender
        // 1 shows 男 and any other value shows 女.
        layGender?.setOnClickListener {
            val builder = SheetDialog.Builder(this)
                    .addMenu("男", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        if (vGender.text != "男") {
                            vGender.text = "男"
                            propertiesMap["gender"] = 1.toString()
                        }
                    })
                    .addMenu("女", DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        if (vGender.text != "女") {
                            vGender.text = "女"
                            propertiesMap["gender"] = 0.toString()
                        }
                    })
            builder.create().show()
        }
        // Area and familiar city both open SearchCityActivity. Only the request code decides
        // whether the picked place replaces the location or is added to the familiar cities.
        layArea?.setOnClickListener {
            startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA)
        }
        layMotto?.setOnClickListener {
            val args = arrayOf("title", "content", "maxLength", "action")
            val values = arrayOf("设置签名", vMotto.text.toString(), 40.toString(), "motto")
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT, args, values)
        }
        layFamiliarCity?.setOnClickListener {
            startActivityForResult(SearchCityActivity::class.java, RequestCode.FAMILIAR_PLACE)
        }
        // The current tags go as one joined string under "selected", so tags a and b become "a",
        // the separator, then "b". TAG_EDIT returns a string in the same format.
        layTag?.setOnClickListener {
            val args = arrayOf("selected")
            val myTags = inputMyTags.joinToString(Candy.DOT_SEPARATOR)
            val values = arrayOf(myTags)
            startActivityForResult(AccountTagEditActivity::class.java, RequestCode.TAG_EDIT, args, values)
        }
        // The title bar menu is the submit action.
        layTitle?.vMenu?.setOnClickListener {
            requestCompletePersonInfo()
        }

        // Runs after the listeners are set, so the map starts out holding the user's stored values
        // before any edit.
        refreshPersonProperties()
    }

    // Seeds propertiesMap from the current user so fields the user never touches are still present
    // at validation and are resubmitted unchanged. Does nothing when no user is signed in.
    private fun refreshPersonProperties() {
        App.get().currentUser?.run {

            val imageView = vAvatar
            val iconUrl = icon
            val options = GlideOptions.Circle
            val placeholderResId = R.drawable.b_gray_e3e3d3_oval
            asImageInto(iconUrl, imageView, options, placeholderResId)

            vLifePicture.text = if (lifeIcon.isNullOrEmpty()) "" else "已设置"
            propertiesMap["lifeIcon"] = lifeIcon
            vNickname.text = nickName
            propertiesMap["nickName"] = nickName
            vGender.text = if (gender == 1) "男" else "女"
            propertiesMap["gender"] = gender.toString()
            vArea.text = location
            // The location is read back from the TextView, so a missing location is stored as an
            // empty string, which validation then rejects.
            propertiesMap["location"] = vArea.text.toString()
            vMotto.text = lifeMotto
            propertiesMap["lifeMotto"] = vMotto.text.toString()
            inputFamiliarCities.clear()
            // With no stored places, no familiarPlace key is added, so submission fails until a
            // city is picked.
            if (!familiarPlace.isNullOrEmpty()) {
                // Trailing empty pieces are dropped, so a value ending with the separator adds no
                // blank tag. The map then holds the rejoined form without that trailing separator.
                inputFamiliarCities.addAll(familiarPlace.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
                propertiesMap["familiarPlace"] = inputFamiliarCities.joinToString(Candy.DOT_SEPARATOR)
            }
            resetFamiliarCityContent()
            inputMyTags.clear()
            if (!guideKeyword.isNullOrEmpty()) {
                inputMyTags.addAll(guideKeyword.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
                propertiesMap["guideKeyword"] = inputMyTags.joinToString(Candy.DOT_SEPARATOR)
            }
            resetMyTagContent()
        }
    }

    private fun resetFamiliarCityContent() {
        // The adapter is rebuilt from the list on every call, and the row is hidden while the list
        // is empty. Every add and remove calls this method to refresh the tags.
        layCityOrScenicSpotContent.visibility = if (inputFamiliarCities.isEmpty()) View.GONE else View.VISIBLE
        layCityOrScenicSpotContent.adapter = object : TagAdapter<String>(inputFamiliarCities) {

            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                view.findViewById<TextView>(R.id.vValue).text = s
                // remove deletes the first entry equal to s. If the last city is removed, the map
                // holds an empty string, which validation rejects.
                view.findViewById<ImageView>(R.id.vDelete).setOnClickListener {
                    inputFamiliarCities.remove(s)
                    resetFamiliarCityContent()
                    propertiesMap["familiarPlace"] = inputFamiliarCities.joinToString(Candy.DOT_SEPARATOR)
                }
                return view
            }

        }
    }


    // The tag row works the same way as the familiar cities, backed by inputMyTags and the
    // guideKeyword key.
    private fun resetMyTagContent() {
        layTagContent.visibility = if (inputMyTags.isEmpty()) View.GONE else View.VISIBLE
        layTagContent.adapter = object : TagAdapter<String>(inputMyTags) {

            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                view.findViewById<TextView>(R.id.vValue).text = s
                view.findViewById<ImageView>(R.id.vDelete).setOnClickListener {
                    inputMyTags.remove(s)
                    resetMyTagContent()
                    propertiesMap["guideKeyword"] = inputMyTags.joinToString(Candy.DOT_SEPARATOR)
                }
                return view
            }

        }
    }

    // Dispatches on requestCode. In every branch, only RESULT_OK results change anything.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode != Activity.RESULT_OK) return
            // action is the value sent by the nickname or motto row, and it is echoed back by
            // PropertyEditActivity.
            val action = data?.getStringExtra("action")
            if ("nickname" == action) {
                val nickname = data?.getStringExtra("result")
                // The map is updated only when the returned text differs from what is shown.
                // Unchanged fields already hold their seeded value.
                if (vNickname.text != nickname) {
                    vNickname.text = nickname
                    propertiesMap["nickName"] = vNickname.text.toString()
                }
            } else if ("motto" == action) {
                val motto = data?.getStringExtra("result")
                if (vMotto.text != motto) {
                    vMotto.text = motto
                    propertiesMap["lifeMotto"] = vMotto.text.toString()
                }
            }
        } else if (requestCode == RequestCode.LIFE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                App.get().currentUser?.run {
                    val lifePictureUrl = data?.getStringExtra("pictureUrl")
                    // An empty returned URL keeps the old life picture. The updated user is
                    // written back to App, so the new URL is kept even if the profile is never
                    // submitted.
                    if (!lifePictureUrl.isNullOrEmpty()) {
                        lifeIcon = lifePictureUrl
                        App.get().currentUser = this
                        propertiesMap["lifeIcon"] = lifeIcon
                    }
                    vLifePicture.text = if (lifeIcon.isNullOrEmpty()) "" else "已设置"
                }
            }
        } else if (requestCode == RequestCode.AVATAR_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                App.get().currentUser?.run {
                    val avatarPictureUrl = data?.getStringExtra("pictureUrl")
                    if (!avatarPictureUrl.isNullOrEmpty()) {
                        // The new avatar URL is stored on the current user and drawn at once with
                        // the same circle options used in refreshPersonProperties.
                        icon = avatarPictureUrl
                        App.get().currentUser = this
                        Glide.with(this@AccountInfoCompleteActivity)
                                .load(icon)
                                .apply(GlideOptions.Circle)
                                .into(vAvatar)
                    }
                }
            }
        } else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                val resultJson = data?.getStringExtra("result")
                if (!resultJson.isNullOrEmpty()) {
                    // The result is a JSON-encoded SearchCityAndScenicSpotResultAdapter.Item, and
                    // its content name becomes the location.
                    val result = resultJson!!.fromJson(SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    vArea.text = result.content!!.name
                    propertiesMap["location"] = vArea.text.toString()
                }
            }
        } else if (requestCode == RequestCode.FAMILIAR_PLACE) {
            if (resultCode == Activity.RESULT_OK) {
                val resultJson = data?.getStringExtra("result")
                if (!resultJson.isNullOrEmpty()) {
                    val result = resultJson!!.fromJson(SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    val familiarCity = result.content!!.name
                    // A city already in the list is ignored, so the list holds no duplicates. The
                    // map is rewritten either way.
                    if (!inputFamiliarCities.contains(familiarCity)) {
                        inputFamiliarCities.add(familiarCity)
                        resetFamiliarCityContent()
                    }
                    propertiesMap["familiarPlace"] = inputFamiliarCities.joinToString(Candy.DOT_SEPARATOR)
                }
            }
        } else if (requestCode == RequestCode.TAG_EDIT) {
            if (resultCode != Activity.RESULT_OK) return
            val selectedTags = data?.getStringExtra("selected")
            App.get().currentUser?.run {
                // The result is applied only when it differs from the locally edited list.
                if (selectedTags != null && inputMyTags.joinToString(Candy.DOT_SEPARATOR) != selectedTags) {
                    inputMyTags.clear()
                    // Split the same way as in refreshPersonProperties, dropping trailing empty
                    // pieces.
                    inputMyTags.addAll(selectedTags.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
                    resetMyTagContent()
                    propertiesMap["guideKeyword"] = inputMyTags.joinToString(Candy.DOT_SEPARATOR)
                }
            }
        }
    }

    /**
     * 完善资料
     */
    private fun requestCompletePersonInfo() {
        // Checks run in a fixed order and stop at the first missing value, so only one error shows
        // per tap. Gender and motto are not checked.
        val lifePicture = propertiesMap["lifeIcon"]
        if (lifePicture.isNullOrEmpty()) {
            sneakerError("尚未设置生活照")
            return
        }

        val nickname = propertiesMap["nickName"]
        // The nickname uses isNullOrBlank, so a name of only spaces is rejected. The other fields
        // only reject empty values.
        if (nickname.isNullOrBlank()) {
            sneakerError("昵称不能为空")
            return
        }

        val area = propertiesMap["location"]
        if (area.isNullOrEmpty()) {
            sneakerError("所在地不能为空")
            return
        }

        val familiarCities = propertiesMap["familiarPlace"]
        if (familiarCities.isNullOrEmpty()) {
            sneakerError("熟悉城市不能为空")
            return
        }
        // 我的标签
        val tags = propertiesMap["guideKeyword"]
        if (tags.isNullOrEmpty()) {
            sneakerError("我的标签不能为空")
            return
        }

        // Every map entry is appended, including values seeded from the user and never edited. The
        // !! relies on each stored value being non-null.
        val builder=ObjPropertiesEditor.editBuild()
        for(k in propertiesMap.keys){
                builder.append(k,propertiesMap[k]!!)
        }

        val properties = builder.create()

                // The observer is wrapped by sneaker, which is given an in-progress message and a
                // completed message.
                ApiServiceImpl.get()
                .editPersonInfo(this, properties, object : SimpleObserver<EmptyEntity, EmptyEntity>() {

                    // On success, the submitted values are copied into the current user. Gender is
                    // parsed back to an Int, so "1" becomes 1. lifeIcon is not copied here because
                    // the LIFE_PICTURE branch already set it on the user.
                    override fun onSuccess(o: EmptyEntity) {
                        App.get().currentUser?.run {
                            for(i in this@AccountInfoCompleteActivity.propertiesMap.keys){
                                if(i == "gender"){
                                    this.gender = this@AccountInfoCompleteActivity.propertiesMap[i]!!.toInt()
                                }else if(i == "location"){
                                    this.location = this@AccountInfoCompleteActivity.propertiesMap[i]
                                }else if(i == "nickName"){
                                    this.nickName = this@AccountInfoCompleteActivity.propertiesMap[i]
                                }else if(i == "lifeMotto"){
                                    this.lifeMotto = this@AccountInfoCompleteActivity.propertiesMap[i]
                                }else if(i == "familiarPlace"){
                                    this.familiarPlace = this@AccountInfoCompleteActivity.propertiesMap[i]
                                }else if(i == "guideKeyword"){
                                    this.guideKeyword = this@AccountInfoCompleteActivity.propertiesMap[i]
                                }
                            }
                            App.get().currentUser = this

                            // Opens the home screen, then posts Bus.FINISH_EXCEPT carrying
                            // QuestionHomeActivity's simple name.
                            startActivity(QuestionHomeActivity::class.java, emptyMap(), true)
                            postEvent(Bus.FINISH_EXCEPT, QuestionHomeActivity::class.java.simpleName)
                        }
                    }

                }.sneaker(this, "资料完善中", "资料已完善"))
    }

    /**
     * 拦截返回指令
     */
    override fun onBackPressed() {

    }

}
