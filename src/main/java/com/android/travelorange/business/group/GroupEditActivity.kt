/*
 * Edits a group that already exists, starting from a JSON "groupInfo" intent extra that fills the
 * form and the in-memory lists of contacts, guides, destinations and carry notices. Child
 * activities return their edits through onActivityResult, which updates those lists and redraws
 * the tag views. Submitting runs in stages, and each call to submitUpdateGroup2 does at most one
 * of them: validate, upload a new avatar, fetch missing destination descriptions, fetch default
 * carry notices, then serialize everything and send editGroupInfo. Helper listeners and observers
 * are built with this activity. One Sneaker banner is reused to show progress for every stage.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.InstructionInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.Sneaker
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.TagFlowLayout
import java.util.Calendar

/*
 * 用于编辑创建成功后的团队信息
 */
@SuppressLint("InlinedApi")
class GroupEditActivity : BaseActivity() {
    /**
     * The single progress banner. notifyRequestingMessageChange creates a new one when this is
     * null or no longer showing, and otherwise updates it in place.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * Assigned only in initialGroupInfo. If parsing fails there, it stays unset, and the final
     * submit stage reads its groupId.
     */
    private lateinit var createdGroup: GroupInfo

    /**
     * Starts as the group's existing icon URL. Submit treats a chosen groupAvatar with this still
     * null as needing an upload, and sends "" when it is null.
     */
    var uploadedAvatarUrl: String? = null
    /**
     * Filled from the saved start location or from the map picker. Submit requires it to be
     * non-empty, but latitude and longitude may stay null.
     */
    private var location: String? = null
    private var latitude: String? = null
    private var longitude: String? = null
    /**
     * Only whether this is null is checked here. It decides, together with uploadedAvatarUrl,
     * whether submit uploads first.
     */
    var groupAvatar: Bitmap? = null
    /**
     * Rebuilt from meetingTime seconds on load and turned back into seconds at submit. Submit
     * refuses to continue while it is null.
     */
    var gatherTime: Calendar? = null
    /**
     * Display strings only, formatted "yyyy-MM-dd". Nothing in this activity changes them after
     * loading.
     */
    private var startTimeInfo: String? = null
    private var endTimeInfo: String? = null
    /**
     * Cleared at the start of each submit. The carry-notice error handler uses it only if
     * something has set it non-empty, and otherwise falls back to its own failure text.
     */
    var sneakerResultMessage: String? = null

    val maxPropertiesCount = 5
    /**
     * Each entry is "name\tphone". The final submit splits on the tab and reads indices 0 and 1,
     * so every entry must contain a tab.
     */
    val inputContacts = mutableListOf<String>()
    val inputGuides = mutableListOf<String>()
    /**
     * A var because the CITY_DESCRIPTION result replaces the whole list. New picks are inserted at
     * index 0, and scenic spots added here carry negative cityIds from calcMinCustomId.
     */
    var inputDestinations = mutableListOf<SearchCityAndScenicSpotResultAdapter.Item>()
    /**
     * Replaced wholesale by the CARRY_NOTICES result. If it is empty at submit, defaults are
     * fetched from the server before sending.
     */
    var inputCarryNoticeUIs = mutableListOf<CarryNoticeUIEntity>()


    /**
     * Listeners are wired before initialGroupInfo fills the fields, so every row is clickable even
     * if loading the group fails part way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.group_edit_activity)

        findViewById<LinearLayout>(R.id.layGroupAvatar).setOnClickListener(AvatarSourceClickListener(this))// 团头像
        findViewById<LinearLayout>(R.id.layGatherTime).setOnClickListener(GatherTimeClickListener(this)) // 集合时间

        findViewById<LinearLayout>(R.id.layDestination).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the search in scenic-spot mode. The chosen item comes back under
                // RequestCode.AREA as a JSON "result" extra.
                this@GroupEditActivity.startActivityForResult(
                        SearchCityActivity::class.java,
                        RequestCode.AREA,
                        arrayOf("isScenicSpotMode"),
                        arrayOf(true.toString()))
            }
        })

        findViewById<LinearLayout>(R.id.layGatherAddress).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@GroupEditActivity.startActivityForResult(GroupMapSearchLocationActivity::class.java, RequestCode.GATHER_ADDRESS)
            }
        })

        findViewById<LinearLayout>(R.id.layContacts).setOnClickListener(ContactAddClickListener(this))
        findViewById<LinearLayout>(R.id.layGuides).setOnClickListener(GuideAddClickListener(this))

        findViewById<LinearLayout>(R.id.layDestinationNotice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Descriptions can only be edited once a destination exists. The current list goes
                // out as JSON, and the edited list returns under CITY_DESCRIPTION in the
                // "descriptions" extra.
                if (inputDestinations.isEmpty()) Candy.sneakerError(this@GroupEditActivity, "请先添加目的地")
                else this@GroupEditActivity.startActivityForResult(
                        GroupDestinationNoticeActivity::class.java,
                        RequestCode.CITY_DESCRIPTION,
                        arrayOf("destinationList"),
                        arrayOf<String>(this@GroupEditActivity.toJson(inputDestinations)))
            }
        })

        findViewById<LinearLayout>(R.id.layCarryNotice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sends the current carry notices as JSON, which may be an empty list. The edited
                // list returns under CARRY_NOTICES.
                this@GroupEditActivity.startActivityForResult(
                        GroupCarryNoticeActivity::class.java,
                        RequestCode.CARRY_NOTICES,
                        arrayOf<String>("carryNotices"),
                        arrayOf<String>(this@GroupEditActivity.toJson(inputCarryNoticeUIs)))
            }
        })

        findViewById<LinearLayout>(R.id.laySafetyNotice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Started without a request code, so nothing here reads a result from the safety
                // notice screen.
                this@GroupEditActivity.startActivity(GroupSafetyNoticeActivity::class.java)
            }
        })

        findViewById<TextView>(R.id.vSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                submitUpdateGroup2()
            }
        })

        // Any exception while loading is only printed, such as a missing extra, malformed JSON or
        // a non-numeric city_id. Fields filled before the failure keep their values, and the rest
        // stay empty.
        try {
            initialGroupInfo()
        } catch (parseError: Exception) {
            parseError.printStackTrace()
        }

    }

    private fun initialGroupInfo() {
        // The !! throws when the extra is absent, and onCreate catches it.
        val groupInfoJson = intent.getStringExtra("groupInfo")!!
        createdGroup = fromJson(groupInfoJson, GroupInfo::class.java)
        val group = createdGroup

        uploadedAvatarUrl = group.groupIcon
        // Shows the existing icon, with the default group avatar resource passed for when there is
        // none.
        uploadedAvatarUrl.asImageInto(this.findViewById<ImageView>(R.id.vGroupAvatar), GlideOptions.CenterCrop, R.mipmap.default_avatar_group_250_167)

        this.findViewById<EditText>(R.id.vGroupName).setText(group.groupName) // 团名称

        // meetingTime is in seconds, and Calendar needs milliseconds. For example, 86400 becomes
        // 86,400,000 ms.
        val c = Calendar.getInstance()
        c.timeInMillis = group.meetingTime * 1000
        gatherTime = c
        findViewById<TextView>(R.id.vGatherTime).text = group.meetingTime.secondsDayTimeInfo() // 集合时间

        startTimeInfo = group.startTime.secondsDayTimeInfo("yyyy-MM-dd")
        endTimeInfo = group.endTime.secondsDayTimeInfo("yyyy-MM-dd")
        findViewById<TextView>(R.id.vGroupTripTimeTip).setTextColor(group.compatGetColor(R.color.sub))
        findViewById<TextView>(R.id.vGroupTripTime).setTextColor(group.compatGetColor(R.color.sub))
        findViewById<TextView>(R.id.vGroupTripTime).text = "出发：$startTimeInfo\n结束：$endTimeInfo"

        // The start location is stored as GatherAddressEntity JSON. When it is null or empty,
        // location stays null, and submit will ask for a gather place.
        val locationStr = group.startLocation
        if (locationStr != null && !locationStr.isEmpty()) {
            val address = locationStr.fromJson(locationStr, GatherAddressEntity::class.java)
            location = address.name
            latitude = address.lat
            longitude = address.lng
            findViewById<TextView>(R.id.vGatherAddress).text = location // 集合位置
        }

        // Each contact is flattened to "name\tphone", the same shape the final submit splits back
        // apart.
        val contactsStr = group.contacts
        if (contactsStr != null && !contactsStr.isEmpty()) {
            inputContacts.clear()
            val typeRef = object : TypeToken<List<ContactEntity>>() {}.type
            val contactList = contactsStr.fromJson<List<ContactEntity>>(contactsStr, typeRef)

            contactList.forEach { contact ->
                inputContacts.add(contact.contact_name + "\t" + contact.contact_phone)
            }

            resetContactsContent()
        }

        // Guides follow the same "name\tphone" shape as contacts and are parsed back the same way
        // at submit.
        val guidesStr = group.guides
        if (guidesStr != null && !guidesStr.isEmpty()) {
            inputGuides.clear()
            val typeRef = object : TypeToken<List<GuideEntity>>() {}.type
            val guideList = guidesStr.fromJson<List<GuideEntity>>(guidesStr, typeRef)

            guideList.forEach { guide ->
                inputGuides.add(guide.guide_name + "\t" + guide.guide_phone)
            }

            resetGuidesContent()
        }

        // If the notice or destinationInfo is null, the tag view is never reset. An empty string
        // skips parsing but still hides the view through resetDestinationContent.
        val notice = group.groupNotice
        if (notice != null) {
            val destinationsStr = notice.destinationInfo
            if (destinationsStr != null) {
                if (!destinationsStr.isEmpty()) {
                    val typeRef = object : TypeToken<List<DestinationEntity>>() {}.type
                    val destinationList = destinationsStr.fromJson<List<DestinationEntity>>(destinationsStr, typeRef)

                    // Every saved destination becomes a TYPE_CITY item whose desc is its saved
                    // description. A reloaded group therefore holds only city items with non-null
                    // descriptions, and it appends without clearing.
                    destinationList.forEach { destination ->
                        inputDestinations.add(SearchCityAndScenicSpotResultAdapter.Item().apply {
                            cityId = destination.city_id.toLong()
                            desc = destination.city_description
                            type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
                            content = CityInfo().also {
                                it.id = cityId
                                it.name = destination.city_name
                            }
                        })
                    }
                }

                resetDestinationContent()
            }
        }

        // Carry notices are kept only in memory. They have no tag view, so no reset call follows.
        val carryGroupNotice = group.groupNotice
        if (carryGroupNotice != null) {
            val carryInfoStr = carryGroupNotice.carryInfo
            if (carryInfoStr != null && !carryInfoStr.isEmpty()) {
                inputCarryNoticeUIs.clear()
                val typeRef = object : TypeToken<List<CarryNoticeEntity>>() {}.type
                val carryNoticesList = carryInfoStr.fromJson<List<CarryNoticeEntity>>(carryInfoStr, typeRef)

                carryNoticesList.forEach { carryNotice ->
                    inputCarryNoticeUIs.add(CarryNoticeUIEntity(carryNotice.instructions_name).also {
                        // String.toBoolean is true only for "true", ignoring case, and false for
                        // anything else. This matches the select.toString() written at submit.
                        it.select = carryNotice.instructions_state.toBoolean()
                    })
                }
            }
        }
    }

    /**
     * Hidden when the list is empty. A fresh adapter is built over the current list on every call,
     * so a caller must invoke this after mutating or replacing inputDestinations.
     */
    fun resetDestinationContent() {
        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent).visibility = if (inputDestinations.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent)
                .adapter = GroupEditDestinationTagAdapter(this, inputDestinations)
    }

    /**
     * Same pattern as resetDestinationContent, applied to the contacts tag view.
     */
    fun resetContactsContent() {
        findViewById<TagFlowLayout>(R.id.layContactsContent).visibility = if (inputContacts.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layContactsContent)
                .adapter = GroupEditContactTagAdapter(this, inputContacts)
    }

    /**
     * Same pattern again, for the guides tag view.
     */
    fun resetGuidesContent() {
        findViewById<TagFlowLayout>(R.id.layGuidesContent).visibility = if (inputGuides.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layGuidesContent)
                .adapter = GuideTagAdapter(this, inputGuides)
    }

    /**
     * Only RESULT_OK results are applied. A cancelled child screen leaves every field unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.GATHER_ADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful map result must carry "location", or the !! throws. Latitude and
                // longitude may be absent and are stored as null.
                location = data?.getStringExtra("location")!!
                latitude = data!!.getStringExtra("latitude")
                longitude = data.getStringExtra("longitude")
                findViewById<TextView>(R.id.vGatherAddress).text = location
            }
        } else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                // An empty or missing result is ignored. Otherwise the JSON holds one search Item
                // to merge into the destination list.
                val selectedAreaString = data?.getStringExtra("result")
                if (selectedAreaString != null && !selectedAreaString.isEmpty()) {
                    val item = fromJson(selectedAreaString, SearchCityAndScenicSpotResultAdapter.Item::class.java)
                    // An incoming item counts as a duplicate in four cases. It is a city with the
                    // same cityId as a listed city. It is a spot with a non-zero id and the same
                    // spot id as a listed spot. It is a spot with id 0 whose
                    // name matches a listed spot. It is a spot with id 0 whose name matches a
                    // listed city's name.
                    val alreadyContains = inputDestinations.firstOrNull {
                        (it.cityId == item.cityId && item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY && it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY)
                                || (item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && item.content2!!.id != 0L && it.content2!!.id == item.content2!!.id)
                                || (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && item.content2!!.id == 0L && it.content2!!.name == item.content2!!.name)
                                || (it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY && item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT && item.content2!!.id == 0L && it.content!!.name == item.content2!!.name)
                    }
                    // Only non-duplicates are added, at the front of the list. The tag view is
                    // redrawn either way.
                    if (alreadyContains == null) {
                        if (item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                            // A custom scenic spot needs an id that cannot collide with a real
                            // city. That id is copied into content2.cityId so the description
                            // stage looks up and groups the spot under it.
                            item.cityId = calcMinCustomId()
                            item.content2!!.cityId = item.cityId
                        }
                        inputDestinations.add(0, item)
                    }
                    resetDestinationContent()
                }
            }
        } else if (requestCode == RequestCode.CITY_DESCRIPTION) {
            // The returned list replaces inputDestinations entirely, including each item's desc,
            // so the description stage of submit skips items that now have one.
            if (resultCode == Activity.RESULT_OK) {
                val destinationJson = data?.getStringExtra("descriptions")
                if (!destinationJson.isNullOrEmpty()) {
                    val type = object : TypeToken<List<SearchCityAndScenicSpotResultAdapter.Item>>() {}.type
                    inputDestinations = fromJson(destinationJson!!, type)
                }
            }
        } else if (requestCode == RequestCode.CARRY_NOTICES) {
            // Replaced wholesale. An empty or missing extra keeps the previous list.
            if (resultCode == Activity.RESULT_OK) {
                val carryNoticeString = data?.getStringExtra("carryNotices")
                if (!carryNoticeString.isNullOrEmpty()) {
                    val type = object : TypeToken<List<CarryNoticeUIEntity>>() {}.type
                    inputCarryNoticeUIs = fromJson(carryNoticeString!!, type)
                }
            }
        }
    }

    /**
     * @return 用来标记未提交接口的的目的地Id
     */
    private fun calcMinCustomId(): Long {
        // One pass that keeps the value strictly below every cityId and at most -1. For ids [5,
        // -1, -3], the minimum goes -1, then -2 at -1, then -4 at -3, so -4 is returned.
        var minNegativeId = -1L
        inputDestinations.forEach { info ->
            if (info.cityId <= minNegativeId) minNegativeId = info.cityId - 1L
        }
        return minNegativeId
    }

    /**
     * 提交编辑请求前的准备工作
     *
     * 1. 检查并提交自定义的头像图
     * 2. 获取目的地相关备注
     */
    fun submitUpdateGroup2() {
        // Each call handles exactly one stage, and later stages run only when earlier ones are
        // satisfied. The async stages disable the submit button before their request.
        sneakerResultMessage = null
        val groupName = findViewById<EditText>(R.id.vGroupName).text
        // The first failing check shows its error and ends this call. Nothing is sent.
        if (groupName.isNullOrEmpty()) Candy.sneakerError(this, "请输入团名称")
        else if (gatherTime == null) Candy.sneakerError(this, "请选择集合时间")
        else if (location.isNullOrEmpty()) Candy.sneakerError(this, "请选择集合地点")
        else if (inputDestinations.size == 0) Candy.sneakerError(this, "请添加目的地")
        else if (inputContacts.isEmpty()) Candy.sneakerError(this, "请输入至少1位紧急联系人")
        else if (inputGuides.isEmpty()) Candy.sneakerError(this, "请输入至少1位当地导游")
        else if (groupAvatar != null && uploadedAvatarUrl == null) {
            // A new bitmap without an uploaded URL is uploaded first. The upload is driven by
            // UploadTokenObserver, which receives this activity.
            notifyRequestingMessageChange("图头像上传中")
            findViewById<TextView>(R.id.vSubmit).isEnabled = false
            requester(this).queryUploadToken()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(UploadTokenObserver(this))
        } else {
            // Any destination whose desc is null sends this call into the description stage
            // instead of submitting.
            val unhandledDescriptionSize = inputDestinations.count { it.desc == null }
            if (unhandledDescriptionSize > 0) {
                notifyRequestingMessageChange("目的地须知设置中")
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                // Builds one lookup entry per city that still lacks a description. City items use
                // their CityInfo id and name, and spot items use their parent cityId and cityName.
                val unhandledDescriptionCities = inputDestinations.filter { it.desc == null }
                val tempEntityList = ArrayList<DestinationNoticeEntity>()
                unhandledDescriptionCities.forEach { city ->
                    DestinationNoticeEntity().also { di ->
                        if (city.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                            di.cityId = city.content!!.id
                            di.name = city.content!!.name
                        } else if (city.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                            di.cityId = city.content2!!.cityId
                            di.name = city.content2!!.cityName
                        }
                    }.also {
                        // Duplicates are dropped using DestinationNoticeEntity equality, so two
                        // spots under one city would share a lookup.
                        if (!tempEntityList.contains(it)) tempEntityList.add(it)
                    }
                }
                // One request is sent per entry whose desc is still null. Each
                // DestinationNoticeObserver gets its index and the shared list, so replies can
                // arrive in any order.
                tempEntityList.indices.filter { tempEntityList[it].desc == null }.forEach {
                    requester(this).queryDestinationInfoByCityId(tempEntityList[it].cityId!!)
                            .requestSchedulers()
                            .attach(this)
                            .subscribe(DestinationNoticeObserver(it, this, tempEntityList))
                }
            } else if (inputCarryNoticeUIs.size == 0) {
                // Runs only when every destination has a description and no carry notice is set.
                // The server's instructions replace the empty list.
                notifyRequestingMessageChange("携带物品须知设置中")
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                requester(this)
                        .queryInstructions(2)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
                            override fun onSuccess(o: List<InstructionInfo>) {
                                // Only entries with non-empty instructions are kept. Because the
                                // list is then non-empty, the recursive submitUpdateGroup2 call
                                // moves past this stage to the final request.
                                if (o.any { !it.instructions.isNullOrEmpty() }) {
                                    inputCarryNoticeUIs.clear()
                                    o.filter { !it.instructions.isNullOrEmpty() }
                                            .forEach {
                                                inputCarryNoticeUIs.add(CarryNoticeUIEntity(it.instructions!!))
                                            }
                                    submitUpdateGroup2()
                                } else {
                                    // A list without any instructions sends nothing. Re-enabling the button
                                    // lets the user try again.
                                    toast("服务端没有配置携带物品须知参数")
                                    findViewById<TextView>(R.id.vSubmit).isEnabled = true
                                }
                            }

                            // The message shown is the preset failure text or a no-network text.
                            // The banner auto-dismisses with the failure icon, and the button is
                            // re-enabled for a retry.
                            override fun onError(e: Throwable) {
                                super.onError(e)
                                if (sneakerResultMessage.isNullOrEmpty())
                                    sneakerResultMessage = "携带物品须知设置失败"
                                notifyRequestingMessageChange(
                                        if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境",
                                        true,
                                        R.mipmap.sneaker_failure,
                                        0xFFFF6C6C.toInt(),
                                        -1)
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                            }
                        })
            } else {
                // 出发地
                val jsonStartLocation = toJson(GatherAddressEntity(location!!, latitude, longitude))

                // 目的地
                val jsonDestinationsBuilder = ArrayList<DestinationEntity>()
                // The destination list sends each item's cityId as a string, which is negative for
                // custom spots. A city must have a non-null name, while a spot's missing name
                // becomes "". The start location JSON just above wraps location with possibly null
                // coordinates.
                inputDestinations.forEach { destination ->
                    if (destination.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                        jsonDestinationsBuilder.add(
                                DestinationEntity(
                                        destination.cityId.toString(),
                                        (destination.content as CityInfo).name!!,
                                        null))
                    } else if (destination.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                        jsonDestinationsBuilder.add(
                                DestinationEntity(
                                        destination.cityId.toString(),
                                        (destination.content2 as ScenicSpotInfo).name ?: "",
                                        null)
                        )
                    }
                }
                val jsonDestinationCities = toJson(jsonDestinationsBuilder)

                // 紧急联系人
                val jsonContactsBuilder = ArrayList<ContactEntity>()
                // Index 1 is read without a check, so an entry without a tab throws here.
                inputContacts.forEach { contact ->
                    val contactsInfo = contact.split("\t")
                    jsonContactsBuilder.add(ContactEntity(contactsInfo[0], contactsInfo[1]))
                }
                val jsonContacts = toJson(jsonContactsBuilder)

                // 当地导游
                val jsonGuidesBuilder = ArrayList<GuideEntity>()
                inputGuides.forEach { guide ->
                    val guidesInfo = guide.split("\t")
                    jsonGuidesBuilder.add(GuideEntity(guidesInfo[0], guidesInfo[1]))
                }
                val jsonGuides = toJson(jsonGuidesBuilder)

                // 目的地须知
                val jsonDestinationInfosBuilder = ArrayList<DestinationEntity>()
                // desc!! holds here because this branch runs only after the description stage has
                // left no null desc. Spots are listed under their parent cityName, and equal
                // entries are added once.
                inputDestinations.forEach { destination ->
                    if (destination.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                        (destination.content as CityInfo).let { city ->
                            DestinationEntity(destination.cityId.toString(), city.name!!, destination.desc!!)
                        }.also {
                            if (!jsonDestinationInfosBuilder.contains(it))
                                jsonDestinationInfosBuilder.add(it)
                        }
                    }
                    if (destination.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                        (destination.content2 as ScenicSpotInfo).let { spot ->
                            DestinationEntity(destination.cityId.toString(), spot.cityName
                                    ?: "", destination.desc!!)
                        }.also {
                            if (!jsonDestinationInfosBuilder.contains(it))
                                jsonDestinationInfosBuilder.add(it)
                        }
                    }
                }
                val jsonDestinationInfos = toJson(jsonDestinationInfosBuilder)

                // 携带物品须知
                val jsonCarryNoticesBuilder = ArrayList<CarryNoticeEntity>()
                // select is sent as the string "true" or "false", the form initialGroupInfo parses
                // back.
                inputCarryNoticeUIs.forEach { carryNotice ->
                    jsonCarryNoticesBuilder.add(CarryNoticeEntity(carryNotice.title, carryNotice.select.toString()))
                }
                val jsonCarryNotices = toJson(jsonCarryNoticesBuilder)

                // 执行请求
                notifyRequestingMessageChange("更新中...")
                findViewById<TextView>(R.id.vSubmit).isEnabled = false
                val requester = requester(this)
                // A null URL is sent as an empty string, for example when the group has no icon
                // and no avatar was chosen.
                val avatarUrl = if (uploadedAvatarUrl == null) "" else uploadedAvatarUrl!!
                val groupName = findViewById<EditText>(R.id.vGroupName).text.toString()
                // Safe to unwrap because the validation at the top rejects a null gatherTime.
                val gatherTimeParams = this.gatherTime!!.timeInSeconds()
                // All list fields are passed as JSON strings, in the order the requester method
                // takes them, with the group's id last. The response is handled by
                // EditGroupObserver.
                requester.editGroupInfo(
                        avatarUrl,
                        groupName,
                        gatherTimeParams,
                        jsonStartLocation,
                        jsonDestinationCities,
                        jsonContacts,
                        jsonGuides,
                        jsonDestinationInfos,
                        jsonCarryNotices,
                        createdGroup.groupId)
                        .requestSchedulers()
                        .attach(this)
                        .subscribe(EditGroupObserver(this))
            }
        }
    }


    /**
     * While no banner is showing, this creates a loading banner from the message and colours only,
     * ignoring resultResId and autoDismiss. A visible banner is updated in place with every
     * argument, which lets a later stage change the same banner's text or end it with a result
     * icon.
     */
    fun notifyRequestingMessageChange(message: String,
                                      autoDismiss: Boolean = false,
                                      resultResId: Int? = null,
                                      backgroundColor: Int = -1,
                                      txtColor: Int = 0xFF1F1F1F.toInt()) {
        val sneaker = requestSneaker
        if (sneaker == null || !sneaker.isShowing) {
            Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
                    .also { requestSneaker = it }
                    .show()
        } else {
            sneaker.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        }
    }

}
