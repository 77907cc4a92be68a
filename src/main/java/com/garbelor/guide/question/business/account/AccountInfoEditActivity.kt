/*
 * Lets the signed-in user view and change their profile fields, and sends each change to the
 * server one field at a time. onCreate wires every row to a child screen or a sheet dialog, then
 * fills the views from App.get().currentUser through refreshPersonProperties. New values come back
 * through onActivityResult or a chip's delete tap. These update the visible text or one of the two
 * list fields, then call requestEditPersonInfo after a 200 ms lifecycle-bound delay. That method
 * sends one key/value pair and only on success copies it into currentUser. Familiar cities and
 * tags are kept here as lists but stored on the user as separator-joined strings, so every edit
 * rejoins the whole list.
 */
package com.garbelor.guide.question.business.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.RequestCode
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.EmptyEntity
import com.garbelor.guide.question.business.PropertyEditActivity
import com.garbelor.guide.question.business.search.SearchCityActivity
import com.garbelor.guide.question.business.search.SearchCityAndScenicSpotResultAdapter
import com.garbelor.guide.question.utils.GlideOptions
import com.garbelor.guide.question.view.SheetDialog
import com.garbelor.guide.question.startActivityForResult
import com.garbelor.guide.question.postDelayedInLifecycle
import com.garbelor.guide.question.sneakerError
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.asImageInto
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class AccountInfoEditActivity: BaseActivity() {

    /**
     * Working list of familiar city names parsed from person.familiarPlace. The city layout's
     * adapter is built over this same list, so any change must be followed by
     * resetFamiliarCityContent.
     */
    val inputFamiliarCities: MutableList<String> = ArrayList()
    /**
     * Working list of tags parsed from person.guideKeyword, shown by resetMyTagContent in the same
     * way.
     */
    val inputMyTags: MutableList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_info_edit_activity)

        // 头像
        findViewById<LinearLayout>(R.id.layAvatar)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Does nothing while no user is signed in. The current icon goes out as
                        // the pictureUrl extra, and the chosen picture returns under
                        // RequestCode.AVATAR_PICTURE.
                        App.get().currentUser?.let { person ->
                            this@AccountInfoEditActivity.startActivityForResult(
                                    AccountAvatarSetActivity::class.java,
                                    RequestCode.AVATAR_PICTURE,
                                    arrayOf("pictureUrl"),
                                    arrayOf(person.icon)
                            )
                        }
                    }
                })
        // 写真
        findViewById<LinearLayout>(R.id.layLifePicture)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Same pattern as the avatar row, but it passes lifeIcon and answers under
                        // RequestCode.LIFE_PICTURE.
                        App.get().currentUser?.let { person ->
                            this@AccountInfoEditActivity.startActivityForResult(
                                    AccountLifePictureSetActivity::class.java,
                                    RequestCode.LIFE_PICTURE,
                                    arrayOf("pictureUrl"),
                                    arrayOf(person.lifeIcon)
                            )
                        }
                    }
                })
        // 昵称
        findViewById<LinearLayout>(R.id.layNickname)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Nickname and signature share RequestCode.PROPERTY_EDIT, and
                        // onActivityResult tells them apart by the action extra, here nickname.
                        // maxLength travels as a string, 20 for this row.
                        App.get().currentUser?.let { person ->
                            this@AccountInfoEditActivity.startActivityForResult(
                                    PropertyEditActivity::class.java,
                                    RequestCode.PROPERTY_EDIT,
                                    arrayOf("title","content","maxLength","action"),
                                    arrayOf("设置昵称",person.nickName,20.toString(),"nickname")
                            )
                        }
                    }
                })
        // 性别
        findViewById<LinearLayout>(R.id.layGender)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        SheetDialog.Builder(this@AccountInfoEditActivity)
                                .addMenu("男", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        // An unchanged choice sends no request. The label changes
                                        // at once, and the server is told 200 ms later, with
                                        // gender 1 for this option.
                                        if (findViewById<TextView>(R.id.vGender).text != "男") {
                                            findViewById<TextView>(R.id.vGender).text = "男"
                                            // 请求后台修改
                                            postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                                requestEditPersonInfo("gender","1")
                                            }, 200)
                                        }
                                    }
                                })
                                .addMenu("女", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        dialog.dismiss()
                                        // Same as the other option, but this one sends gender 0.
                                        if (findViewById<TextView>(R.id.vGender).text != "女") {
                                            findViewById<TextView>(R.id.vGender).text = "女"
                                            // 请求后台修改
                                            postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                                requestEditPersonInfo("gender","0")
                                            }, 200)
                                        }
                                    }
                                })
                                .create()
                                .show()
                    }
                })
        // 所在地区
        findViewById<LinearLayout>(R.id.layArea)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Area and familiar city both open SearchCityActivity. Only the request
                        // code decides whether the pick replaces the location or is added to the
                        // familiar cities.
                        this@AccountInfoEditActivity.startActivityForResult(
                                SearchCityActivity::class.java,
                                RequestCode.AREA
                        )
                    }
                })
        // 我的签名
        findViewById<LinearLayout>(R.id.layMotto)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Unlike the nickname row, the current value is read from the motto label
                        // rather than from the user object, and the limit is 40.
                        this@AccountInfoEditActivity.startActivityForResult(
                                PropertyEditActivity::class.java,
                                RequestCode.PROPERTY_EDIT,
                                arrayOf("title","content","maxLength","action"),
                                arrayOf("设置签名",findViewById<TextView>(R.id.vMotto).text.toString(),40.toString(),"motto")
                        )
                    }
                })
        // 熟悉城市
        findViewById<LinearLayout>(R.id.layFamiliarCity)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        this@AccountInfoEditActivity.startActivityForResult(
                                SearchCityActivity::class.java,
                                RequestCode.FAMILIAR_PLACE
                        )
                    }
                })
        // 我的标签
        findViewById<LinearLayout>(R.id.layTag)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The tags go out under the selected extra as the stored separator-joined
                        // string, or an empty string when none are set.
                        App.get().currentUser?.let { person ->
                            this@AccountInfoEditActivity.startActivityForResult(
                                    AccountTagEditActivity::class.java,
                                    RequestCode.TAG_EDIT,
                                    arrayOf("selected"),
                                    arrayOf(person.guideKeyword ?: "")
                            )
                        }
                    }
                })

        // Runs after all listeners are set and fills the views once per creation. It does nothing
        // if no user is signed in.
        refreshPersonProperties()
    }

    /**
     * Copies every displayed field from the current user and rebuilds both lists from their stored
     * strings. Both lists are cleared first, so calling this again never duplicates entries.
     */
    private fun refreshPersonProperties() {
        val person = App.get().currentUser
        if (null != person) {
            // 头像
            Glide.with(this)
                    .load(person.icon)
                    .apply(RequestOptions().centerCrop().circleCrop())
                    .into(findViewById<ImageView>(R.id.vAvatar))
            // 写真
            findViewById<TextView>(R.id.vLifePicture).text = person.lifeIcon?.let {
                // A null or empty lifeIcon shows nothing; any other value shows the set label
                // rather than the URL.
                if (it.isEmpty()) { "" } else { "已设置" }
            } ?: ""
            // 昵称
            findViewById<TextView>(R.id.vNickname).text = person.nickName
            // 性别
            findViewById<TextView>(R.id.vGender).text = person.gender?.let {
                // Only gender 1 shows the male label; 0, any other number and null all show the
                // female label.
                if (it == 1) { "男" } else { "女" }
            } ?: "女"
            // 所在地区
            findViewById<TextView>(R.id.vArea).text = person.location
            // 个人签名
            findViewById<TextView>(R.id.vMotto).text = person.lifeMotto
            // 熟悉城市
            inputFamiliarCities.clear()
            person.familiarPlace?.let {
                if (it.isNotEmpty()) {
                    // The separator is applied as a regular expression. dropLastWhile trims empty
                    // trailing pieces, so a string that ends with the separator gives no blank
                    // last entry, and an empty string is skipped outright by the check above.
                    inputFamiliarCities.addAll(it.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { s -> s.isEmpty() })
                }
            }
            resetFamiliarCityContent()
            // 我的标签
            inputMyTags.clear()
            person.guideKeyword?.let {
                if (it.isNotEmpty()) {
                    // Tags are parsed the same way as the cities above.
                    inputMyTags.addAll(it.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { s -> s.isEmpty() })
                }
            }
            resetMyTagContent()
        }
    }

    /**
     * Hides the city layout when the list is empty; otherwise it shows the layout and installs a
     * fresh adapter over inputFamiliarCities. Installing a new adapter is how the flow layout
     * picks up additions and removals.
     */
    internal fun resetFamiliarCityContent() {
        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent)
                .visibility = if (inputFamiliarCities.isEmpty()) { View.GONE } else { View.VISIBLE }
        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent)
                .adapter = object : TagAdapter<String>(inputFamiliarCities) {
                    override fun getView(parent: FlowLayout, position: Int, city: String): View? {
                        // Each chip is inflated from property_edit_item and shows the name with a
                        // delete icon.
                        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                        val vValue = itemView.findViewById<TextView>(R.id.vValue)
                        val vDelete = itemView.findViewById<ImageView>(R.id.vDelete)
                        vValue.text = city
                        vDelete.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // remove drops only the first equal entry, then the remaining list
                                // is rejoined and sent. For example, [A, B] minus A sends B, and
                                // removing the last city sends an empty string. The delay here is
                                // tied to itemView rather than to the activity.
                                inputFamiliarCities.remove(city)
                                resetFamiliarCityContent()
                                postDelayedInLifecycle(itemView, Runnable {
                                    requestEditPersonInfo("familiarPlace",inputFamiliarCities.joinToString(Candy.DOT_SEPARATOR))
                                }, 200)
                            }
                        })
                        return itemView
                    }
                }
    }

    /**
     * Same as resetFamiliarCityContent, but for inputMyTags and the tag layout.
     */
    internal fun resetMyTagContent() {
        findViewById<TagFlowLayout>(R.id.layTagContent)
                .visibility = if (inputMyTags.isEmpty()) { View.GONE } else { View.VISIBLE }
        findViewById<TagFlowLayout>(R.id.layTagContent)
                .adapter = object : TagAdapter<String>(inputMyTags) {
                    override fun getView(parent: FlowLayout, position: Int, tag: String): View? {
                        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                        val vValue = itemView.findViewById<TextView>(R.id.vValue)
                        val vDelete = itemView.findViewById<ImageView>(R.id.vDelete)
                        vValue.text = tag
                        vDelete.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Removes the tapped tag and saves the rest. Unlike the TAG_EDIT
                                // result, this path does not compare against the stored string
                                // first.
                                inputMyTags.remove(tag)
                                resetMyTagContent()
                                postDelayedInLifecycle(itemView, Runnable {
                                    requestEditPersonInfo("guideKeyword",inputMyTags.joinToString(Candy.DOT_SEPARATOR))
                                }, 200)
                            }
                        })
                        return itemView
                    }
                }
    }

    /**
     * Every branch acts only on RESULT_OK, so a cancelled child screen changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 昵称/签名
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned action extra selects the field; a result with no action or any
                // other action is ignored.
                val callBackAction = data?.getStringExtra("action")
                // 昵称
                if ("nickname" == callBackAction) {
                    data?.getStringExtra("result")?.let { result ->
                        if (findViewById<TextView>(R.id.vNickname).text != result) {
                            // The label is set inside the delayed runnable, after the blank check.
                            // A nickname that is empty or only whitespace therefore shows an error
                            // and leaves the label and server value untouched.
                            postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                if (result.isBlank()) {
                                    sneakerError(this@AccountInfoEditActivity,"昵称不能为空")
                                } else {
                                    findViewById<TextView>(R.id.vNickname).text = result
                                    requestEditPersonInfo("nickName",findViewById<TextView>(R.id.vNickname).text.toString())
                                }
                            }, 200)
                        }
                    }
                }
                // 签名
                else if ("motto" == callBackAction) {
                    data?.getStringExtra("result")?.let { result ->
                        if (findViewById<TextView>(R.id.vMotto).text != result) {
                            // A signature may be blank. It is shown at once and sent as is.
                            findViewById<TextView>(R.id.vMotto).text = result
                            postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                requestEditPersonInfo("lifeMotto",findViewById<TextView>(R.id.vMotto).text.toString())
                            }, 200)
                        }
                    }
                }
            }
        }
        // 写真
        else if (requestCode == RequestCode.LIFE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The life picture only changes the local user; this branch sends no edit request,
                // and an empty pictureUrl keeps the old value.
                App.get().currentUser?.let { person ->
                    data?.getStringExtra("pictureUrl")?.let {
                        if (it.isNotEmpty()) {
                            // 设置写真
                            person.lifeIcon = it
                            App.get().currentUser = person
                        }
                    }
                    // The label is refreshed even when the returned URL was empty, using the same
                    // rule as refreshPersonProperties.
                    findViewById<TextView>(R.id.vLifePicture).text = person.lifeIcon?.let {
                        if (it.isEmpty()) { "" } else { "已设置" }
                    } ?: ""
                }
            }
        }
        // 头像
        else if (requestCode == RequestCode.AVATAR_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Like the life picture, the avatar is stored locally and redrawn with a circle
                // crop and a gray oval placeholder; no edit request is sent here.
                App.get().currentUser?.let { person ->
                    data?.getStringExtra("pictureUrl")?.let {
                        if (it.isNotEmpty()) {
                            // 设置头像
                            person.icon = it
                            App.get().currentUser = person
                            person.icon.asImageInto(
                                    findViewById<ImageView>(R.id.vAvatar),
                                    GlideOptions.Circle,
                                    R.drawable.b_gray_e3e3d3_oval
                            )
                        }
                    }
                }
            }
        }
        // 所在地区
        else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra("result")?.let { result ->
                    if (result.isNotEmpty()) {
                        // The result is JSON for a search result item, and only its content name
                        // is used. A missing content, a missing name or an empty name ends the
                        // branch with no change.
                        result.fromJson(SearchCityAndScenicSpotResultAdapter.Item::class.java).content?.name?.let { city ->
                            if (city.isNotEmpty()) {
                                // The label is set before sending, and the request reads the value
                                // back from the label.
                                findViewById<TextView>(R.id.vArea).text = city
                                postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                    requestEditPersonInfo("location",findViewById<TextView>(R.id.vArea).text.toString())
                                }, 200)
                            }
                        }
                    }
                }
            }
        }
        // 熟悉城市
        else if (requestCode == RequestCode.FAMILIAR_PLACE) {
            if (resultCode == Activity.RESULT_OK) {
                data?.getStringExtra("result")?.let { result ->
                    if (result.isNotEmpty()) {
                        // A city already in the list is skipped, so this path adds no duplicates.
                        // A new city is appended at the end, then the whole list is rejoined and
                        // sent.
                        result.fromJson(SearchCityAndScenicSpotResultAdapter.Item::class.java).content?.name?.let { city ->
                            if (!inputFamiliarCities.contains(city)) {
                                inputFamiliarCities.add(city)
                                resetFamiliarCityContent()
                                postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                    requestEditPersonInfo("familiarPlace",inputFamiliarCities.joinToString(Candy.DOT_SEPARATOR))
                                }, 200)
                            }
                        }
                    }
                }
            }
        }
        // 我的标签
        else if (requestCode == RequestCode.TAG_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                // The tag screen returns the full selection as one separator-joined string. Only a
                // string that differs from the stored value replaces the list.
                App.get().currentUser?.let { person ->
                    data?.getStringExtra("selected")?.let { keywords ->
                        if (person.guideKeyword != keywords) {
                            inputMyTags.clear()
                            // An empty selection splits into a single empty piece, which
                            // dropLastWhile removes. The list then becomes empty and an empty
                            // string is sent.
                            inputMyTags.addAll(keywords.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { s -> s.isEmpty() })
                            resetMyTagContent()
                            postDelayedInLifecycle(this@AccountInfoEditActivity, Runnable {
                                requestEditPersonInfo("guideKeyword",inputMyTags.joinToString(Candy.DOT_SEPARATOR))
                            }, 200)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends one field per call through ObjPropertiesEditor. The key is both the field name sent to
     * the server and the selector in onSuccess.
     */
    private fun requestEditPersonInfo(key: String, value: String) {
        val properties = ObjPropertiesEditor.editBuild()
                .append(key,value)
                .create()
        ApiServiceImpl.get().editPersonInfo(this, properties,
                object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    // The local user changes only after the server accepts the edit; until then,
                    // only the views and the two lists hold the new value.
                    override fun onSuccess(entity: EmptyEntity) {
                        App.get().currentUser?.let {
                            // Gender arrives here only as 1 or 0 from the sheet dialog, so toInt
                            // parses each value this activity sends. A key outside these six
                            // leaves every field as it was.
                            when (key) {
                                "familiarPlace" -> it.familiarPlace = value
                                "gender" -> it.gender = value.toInt()
                                "lifeMotto" -> it.lifeMotto = value
                                "nickName" -> it.nickName = value
                                "guideKeyword" -> it.guideKeyword = value
                                "location" -> it.location = value
                            }
                            // Reassigning currentUser stores the changed object back through App.
                            App.get().currentUser = it
                        }
                    }
                }.sneaker(this, "资料修改中", "资料已更新"))
    }

}
