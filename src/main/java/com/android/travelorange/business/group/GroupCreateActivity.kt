/*
 * Collects the fields of a new tour group and submits them to the server as one create request.
 * Each form row opens a sub-screen with startActivityForResult, and onActivityResult copies the
 * returned extras into this activity's fields. Submitting first asks for a trip type, then
 * requestCreateGroup checks the fields in a fixed order. Missing server-side data (avatar upload,
 * destination notices, carry notices) is fetched asynchronously, and the call returns early, so
 * the method must run again before the final createGroup request is built. A template passed in
 * the intent can pre-fill most fields.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.calendar
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.spReadString
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.api.resp.InstructionInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter.Item
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.Sneaker
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_create_activity.*

import java.util.Calendar

/**
 * All form state lives in fields of this activity, and the listener objects built in onCreate
 * receive the activity itself, so public vars such as groupAvatar, gatherTime and createdGroup can
 * be read and written from outside this class.
 */
@SuppressLint("InlinedApi")
class GroupCreateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("创建团")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_create_activity)

        layGroupAvatar.setOnClickListener(GroupAvatarClickListener(this))
        layGroupTripTime.setOnClickListener {
            // The chosen start and end dates come back under GROUP_TRIP_TIME as strings.
            // requestCreateGroup later parses them with the pattern "yyyy-MM-dd".
            startActivityForResult(this, GroupTripTimeActivity::class.java, RequestCode.GROUP_TRIP_TIME,
                    "action" to GroupInfo.ACTION_CREATE_GROUP, "freeTime" to "1234567")
        }

        layGatherTime.setOnClickListener(CreateGatherTimeClickListener(this))
        layDestination.setOnClickListener {
            // The search screen gets the next free negative id as a string extra, so a custom
            // entry it creates cannot clash with ids already in inputDestinations.
            startActivityForResult(this, SearchCityActivity::class.java, RequestCode.AREA, "isScenicSpotMode" to true.toString(), "nextCustomCityId" to calcMinCustomId().toString())
        }

        layGatherAddress.setOnClickListener {
            startActivityForResult(this, GroupMapSearchLocationActivity::class.java, RequestCode.GATHER_ADDRESS)
        }

        layContacts.setOnClickListener(ContactsClickListener(this))

        layGuides.setOnClickListener(GuidesClickListener(this))

        layDestinationNotice.setOnClickListener {
            // The notice screen edits the descriptions of existing destinations, so it is blocked
            // until at least one exists. It returns the whole list under CITY_DESCRIPTION.
            if (inputDestinations.isEmpty()) {
                Candy.sneakerError(this, "请先添加目的地")
                return@setOnClickListener
            }
            startActivityForResult(this, GroupDestinationNoticeActivity::class.java, RequestCode.CITY_DESCRIPTION,
                    "destinationList" to toJson(this, inputDestinations))
        }

        layCarryNotice.setOnClickListener {
            // The current carry list is sent out, and the list returned under CARRY_NOTICES
            // replaces it entirely.
            startActivityForResult(this, GroupCarryNoticeActivity::class.java, RequestCode.CARRY_NOTICES,
                    "carryNotices" to toJson(this, inputCarryNoticeUIs))
        }

        laySafetyNotice.setOnClickListener { startActivity(this, GroupSafetyNoticeActivity::class.java) }

        // Both trip-type menu items set travelType before calling requestCreateGroup, so the value
        // sent always comes from the last choice.
        vSubmit.setOnClickListener {
            showSelectTripTypeDialog()
        }

        // Runs after the layout and listeners are set up, because it writes into the views and may
        // add the current user as a guide.
        insertTemplateValue()
    }

    private fun showSelectTripTypeDialog() {
        SheetDialog.Builder(this)
                .addMenu("手动录入") { dialog, _ ->
                    dialog.dismiss()
                    analyticsOnEvent(this, "main_create_trip_id", "type" to "手动录入")
                    travelType = travelTypeText
                    requestCreateGroup()

                }
                .addMenu("上传图片") { dialog, _ ->
                    dialog.dismiss()
                    analyticsOnEvent(this, "main_create_trip_id", "type" to "上传图片")
                    travelType = travelTypeImage
                    requestCreateGroup()
                }.create().show()
    }

    /**
     * Sent as the travelType argument of createGroup. Its default of 0 equals travelTypeText, so
     * an unset choice is sent as the text type.
     */
    var travelType: Int = 0
    var travelTypeText: Int = 0
    val travelTypeImage: Int = 1
    val maxPropertiesCount: Int = 5

    /**
     * Cleared at the start of every requestCreateGroup. The carry-notice error handler only fills
     * in its own fallback text when the value is still empty.
     */
    var sneakerResultMessage: String? = null

    /**
     * The reset methods rebuild the tag adapter from the current list on every call and hide the
     * container when the list is empty. Callers must invoke them after changing the list.
     */
    fun resetDestinationContent() {
        layCityOrScenicSpotContent.visibility = if (inputDestinations.isEmpty()) View.GONE else View.VISIBLE
        layCityOrScenicSpotContent.setAdapter(DestinationTagAdapter(this, inputDestinations))
    }

    fun resetContactsContent() {
        layContactsContent.visibility = if (inputContacts.isEmpty()) View.GONE else View.VISIBLE
        layContactsContent.setAdapter(ContactTagAdapter(this, inputContacts))
    }

    fun resetGuidesContent() {
        layGuidesContent.visibility = if (inputGuides.isEmpty()) View.GONE else View.VISIBLE
        layGuidesContent.setAdapter(GroupCreateGuidesAdapter(this, inputGuides))
    }

    /**
     * Returns one below the smallest cityId, but never more than -1. Examples: ids 12, -1, -3 give
     * -4 whatever their order; an empty list or all-positive ids give -1. Negative ids are
     * therefore free to mark custom or newly added entries.
     */
    private fun calcMinCustomId(): Long {
        var result = -1L
        for (item in inputDestinations) {
            if (item.cityId <= result) {
                result = item.cityId - 1
            }
        }
        return result
    }

    /**
     * An empty list makes requestCreateGroup fetch default notices from the server before it
     * submits.
     */
    private var inputCarryNoticeUIs: MutableList<CarryNoticeUIEntity> = mutableListOf()

    /**
     * Results are dispatched by request code, and each is applied only on RESULT_OK. A cancelled
     * sub-screen leaves the existing values unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.GATHER_ADDRESS) {
            if (resultCode == Activity.RESULT_OK) {
                // The location name is required here, while latitude and longitude may be null.
                // Those two travel unchanged into GatherAddressEntity.
                location = data?.getStringExtra("location")!!
                latitude = data?.getStringExtra("latitude")
                longitude = data?.getStringExtra("longitude")
                vGatherAddress.text = location
            }
        } else if (requestCode == RequestCode.GROUP_TRIP_TIME) {
            if (resultCode == Activity.RESULT_OK) {
                startTimeInfo = data?.getStringExtra("startTimeInfo")!!
                endTimeInfo = data?.getStringExtra("endTimeInfo")!!
                vGroupTripTime.text = "出发：$startTimeInfo\n结束：$endTimeInfo"
            }
        } else if (requestCode == RequestCode.AREA) {
            if (resultCode == Activity.RESULT_OK) {
                val result: String? = data?.getStringExtra("result")
                if (!result.isNullOrEmpty()) {
                    // The search screen returns one Item serialized as JSON.
                    val item = fromJson(this, result!!, Item::class.java)
                    // Same city, same scenic spot (by id, or by name for custom ones), or a city named like the custom spot
                    val containsItem = inputDestinations.find {
                        if (it.cityId == item.cityId && item.type == Item.TYPE_CITY && it.type == Item.TYPE_CITY) {
                            return@find true
                        } else if (item.type == Item.TYPE_SCENIC_SPOT && it.type == Item.TYPE_SCENIC_SPOT
                                && item.content2!!.id != 0L && it.content2!!.id == item.content2!!.id) {
                            return@find true
                        } else if (it.type == Item.TYPE_SCENIC_SPOT && item.type == Item.TYPE_SCENIC_SPOT
                                && item.content2!!.id == 0L && it.content2!!.name == item.content2!!.name) {
                            return@find true
                        } else if (it.type == Item.TYPE_CITY && item.type == Item.TYPE_SCENIC_SPOT && item.content2!!.id == 0L && it.content!!.name == item.content2!!.name) {
                            return@find true
                        } else {
                            return@find false
                        }
                    }
                    // A duplicate is dropped without any message, but the tag list is still
                    // redrawn below.
                    if (containsItem == null) {
                        if (item.type == Item.TYPE_SCENIC_SPOT) {
                            // Every newly added scenic spot gets its own id below all existing
                            // ones, which keeps each spot a separate entry keyed by cityId. A real
                            // spot's content2 keeps its city's id for the notice lookup; only a
                            // custom spot (id 0), which has no city, gets the new id there too.
                            item.cityId = calcMinCustomId()
                            if (item.content2!!.id == 0L) item.content2!!.cityId = item.cityId
                        }
                        // New destinations go to the front, so the newest one appears first.
                        inputDestinations.add(0, item)
                    }
                    resetDestinationContent()
                }
            }
        } else if (requestCode == RequestCode.CITY_DESCRIPTION) {
            if (resultCode == Activity.RESULT_OK) {
                val descriptions: String? = data?.getStringExtra("descriptions")
                if (!descriptions.isNullOrEmpty()) {
                    // The notice screen returns the full destination list with descriptions filled
                    // in, and it replaces inputDestinations. The tag view is not redrawn at this
                    // point.
                    val newTypeToken = object : TypeToken<List<Item>>() {}
                    inputDestinations = fromJson(this, descriptions!!, newTypeToken.type)
                }
            }
        } else if (requestCode == RequestCode.CARRY_NOTICES) {
            if (resultCode == Activity.RESULT_OK) {
                val carryNotices: String? = data?.getStringExtra("carryNotices")
                if (!carryNotices.isNullOrEmpty()) {
                    val carryListType = object : TypeToken<List<CarryNoticeUIEntity>>() {}
                    inputCarryNoticeUIs = fromJson(this, carryNotices!!, carryListType.type)
                }
            }
        }
    }

    /**
     * When non-null, its groupId is passed to createGroup and the banner reads as updating. When
     * null, a null id is sent and the banner reads as creating.
     */
    var createdGroup: GroupInfo? = null

    /**
     * Each check shows an error and returns at the first missing field. The avatar,
     * destination-notice and carry-notice branches start async work and return with submit
     * disabled. Only when every check passes does the code below build the JSON payloads. The
     * carry-notice success handler calls this method again itself.
     */
    fun requestCreateGroup() {
        logd(this, "requestCreateGroup")
        sneakerResultMessage = null
        if (vGroupName.text.isNullOrEmpty()) {
            Candy.sneakerError(this, "请输入团名称")
            return
        } else if (startTimeInfo.isNullOrEmpty() || endTimeInfo.isNullOrEmpty()) {
            Candy.sneakerError(this, "请选择出行时间")
            return
        } else if (gatherTime == null) {
            Candy.sneakerError(this, "请选择集合时间")
            return
        } else if (location.isNullOrEmpty()) {
            Candy.sneakerError(this, "请选择集合地点")
            return
        } else if (inputDestinations.isEmpty()) {
            Candy.sneakerError(this, "请添加目的地")
            return
        } else if (inputContacts.isEmpty()) {
            Candy.sneakerError(this, "请输入至少1位紧急联系人")
            return
        } else if (inputGuides.isEmpty()) {
            Candy.sneakerError(this, "请输入至少1位当地导游")
            return
        } else if (groupAvatar != null && uploadedAvatarUrl == null) {
            notifyRequestingMessageChange("图头像上传中")
            vSubmit.isEnabled = false
            requester(this).queryUploadToken().requestSchedulers().attach(this).subscribe(CreateGroupUploadTokenObserver(this))
            return
        } else if (inputDestinations.count { it.desc == null } > 0) {
            notifyRequestingMessageChange("目的地须知设置中")
            vSubmit.isEnabled = false
            val nextCityIds: MutableList<DestinationNoticeEntity> = mutableListOf()
            // Only positive ids are looked up, so entries holding a custom negative id are never
            // sent to the server here. Scenic spots are looked up by their parent city, which
            // content2 holds.
            for (dItem in inputDestinations.filter { it.desc == null && (if (it.type == Item.TYPE_SCENIC_SPOT) it.content2!!.cityId else it.cityId) > 0L }) {
                val di = DestinationNoticeEntity()
                if (dItem.type == Item.TYPE_CITY) {
                    di.cityId = dItem.content!!.id
                    di.name = dItem.content!!.name
                } else if (dItem.type == Item.TYPE_SCENIC_SPOT) {
                    di.cityId = dItem.content2!!.cityId
                    di.name = dItem.content2!!.cityName
                }
                if (!nextCityIds.contains(di)) {
                    nextCityIds.add(di)
                }
            }
            // Each observer gets its index and the shared nextCityIds list, so the responses can
            // arrive in any order and still land in the right slot.
            for (index in nextCityIds.indices.filter { nextCityIds[it].desc == null && nextCityIds[it].cityId!! > 0L }) {
                requester(this).queryDestinationInfoByCityId(nextCityIds[index].cityId!!).attach(this).requestSchedulers()
                        .subscribe(DestinationInfoObserver(index, this, nextCityIds))
            }
            return
        } else if (inputCarryNoticeUIs.count() == 0) {
            notifyRequestingMessageChange("携带物品须知设置中")
            vSubmit.isEnabled = false
            // Runs only when no carry notices exist yet, whether entered by hand or from a
            // template.
            requester(this).queryInstructions(2).requestSchedulers().attach(this).subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
                override fun onSuccess(o: List<InstructionInfo>) {
                    // Only entries with non-empty instructions become notices. Once at least one
                    // is added, the retry below passes this branch because the list is no longer
                    // empty.
                    if (o.any { !it.instructions.isNullOrEmpty() }) {
                        inputCarryNoticeUIs.clear()
                        for (instructionInfo in o.filter { !it.instructions.isNullOrEmpty() }) {
                            val instructions: String? = instructionInfo.instructions
                            inputCarryNoticeUIs.add(CarryNoticeUIEntity(instructions!!))
                        }
                        requestCreateGroup()
                    } else {
                        // With no usable entries the user only gets a toast and submit is
                        // re-enabled. There is no automatic retry.
                        toast(this, "服务端没有配置携带物品须知参数")
                        vSubmit.isEnabled = true
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Without network the fixed offline text replaces any message. The failure
                    // banner auto-dismisses, and its text colour -1 is opaque white.
                    if (sneakerResultMessage.isNullOrEmpty()) sneakerResultMessage = "携带物品须知设置失败"
                    notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境",
                            true, R.mipmap.sneaker_failure, 0xffff6c6c.toInt(), -1)
                    vSubmit.isEnabled = true
                }
            })
            return
        }
        // Reaching this point means every field above was checked, so the !! on location, start
        // and end times, gatherTime and each desc cannot fail from missing values.
        val jsonStartLocationBuilder = GatherAddressEntity(location!!, latitude, longitude)
        val jsonStartLocation = toJson(this, jsonStartLocationBuilder)
        val jsonDestinationsBuilder: MutableList<DestinationEntity> = mutableListOf()
        for (item in inputDestinations) {
            if (item.type == Item.TYPE_CITY) {
                // Cities use the CityInfo name and scenic spots use the spot name or "". For a
                // spot, item.cityId is the negative id given on insertion, not the real city id.
                jsonDestinationsBuilder.add(DestinationEntity(item.cityId.toString(), (item.content as CityInfo).name!!, null))
            } else if (item.type == Item.TYPE_SCENIC_SPOT) {
                jsonDestinationsBuilder.add(DestinationEntity(item.cityId.toString(), (item.content2 as ScenicSpotInfo).name ?: "", null))
            }
        }
        val jsonDestinationCities = toJson(this, jsonDestinationsBuilder)
        val jsonContactsBuilder: MutableList<ContactEntity> = mutableListOf()
        for (contactsInfo in inputContacts) {
            // Contacts and guides are stored as "name\tphone" strings. Each must contain a tab,
            // because index 1 is read without a check.
            val cl = contactsInfo.split("\t")
            jsonContactsBuilder.add(ContactEntity(cl[0], cl[1]))
        }
        val jsonContacts = toJson(this, jsonContactsBuilder)
        val jsonGuidesBuilder: MutableList<GuideEntity> = mutableListOf()
        for (gi in inputGuides) {
            val gl = gi.split("\t")
            jsonGuidesBuilder.add(GuideEntity(gl[0], gl[1]))
        }
        val jsonGuides = toJson(this, jsonGuidesBuilder)
        // The list is built like the one above but adds each entry's description, and duplicates
        // are removed with DestinationEntity equality. A spot carries its city name instead of the
        // spot name.
        val jsonDestinationInfosBuilder: MutableList<DestinationEntity> = mutableListOf()
        for (item: Item in inputDestinations) {
            if (item.type == Item.TYPE_CITY) {
                val cityInfo = item.content as CityInfo
                val di = DestinationEntity(item.cityId.toString(), cityInfo.name!!, item.desc!!)
                if (!jsonDestinationInfosBuilder.contains(di)) {
                    jsonDestinationInfosBuilder.add(di)
                }
            } else if (item.type == Item.TYPE_SCENIC_SPOT) {
                val scenicSpotInfo = item.content2 as ScenicSpotInfo
                val di = DestinationEntity(item.cityId.toString(), scenicSpotInfo.cityName ?: "", item.desc!!)
                if (!jsonDestinationInfosBuilder.contains(di)) {
                    jsonDestinationInfosBuilder.add(di)
                }
            }
        }
        val jsonDestinationInfos = toJson(this, jsonDestinationInfosBuilder)

        val jsonCarryNoticesBuilder = arrayListOf<CarryNoticeEntity>()
        for (uiNotice in inputCarryNoticeUIs) {
            // The selection flag is sent as the string "true" or "false". insertTemplateValue
            // reads it back with toBoolean.
            jsonCarryNoticesBuilder.add(CarryNoticeEntity(uiNotice.title, uiNotice.select.toString()))
        }
        val jsonCarryNotices = toJson(this, jsonCarryNoticesBuilder)
        notifyRequestingMessageChange(if (createdGroup == null) "创建中..." else "更新中...")
        vSubmit.isEnabled = false
        // A missing avatar is sent as "". If the end date parses to T seconds, the value sent is T
        // + 86399, the last second of that day.
        val service = requester(this)
        // The end time covers the whole last day
        service.createGroup(uploadedAvatarUrl ?: "", vGroupName.text.toString(),
                calendar(startTimeInfo!!, "yyyy-MM-dd")!!.timeInSeconds(), calendar(endTimeInfo!!, "yyyy-MM-dd")!!.timeInSeconds() + (60 * 60 * 24) - 1,
                gatherTime!!.timeInSeconds(), jsonStartLocation, jsonDestinationCities, jsonContacts, jsonGuides,
                jsonDestinationInfos, jsonCarryNotices, travelType,
                createdGroup?.groupId).attach(this).requestSchedulers().subscribe(CreateGroupObserver(this))
    }

    /**
     * Kept so that successive steps of one submission update a single banner instead of stacking
     * new ones.
     */
    private var requestSneaker: Sneaker? = null
    /**
     * A showing banner is updated in place. Otherwise a new loading banner is created, and in that
     * case autoDismiss and resultResId are not applied. The defaults are a white background with
     * dark text.
     */
    fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null, backgroundColor: Int = 0xffffffff.toInt(), txtColor: Int = 0xff1f1f1f.toInt()) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker.with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    /**
     * A bitmap with a null uploadedAvatarUrl means the upload is still pending. Once the URL is
     * set, it is what gets submitted.
     */
    var groupAvatar: Bitmap? = null
    var uploadedAvatarUrl: String? = null

    /**
     * Start and end are kept as "yyyy-MM-dd" strings. The gather time is a Calendar converted to
     * seconds only at submit.
     */
    private var startTimeInfo: String? = null
    private var endTimeInfo: String? = null
    var gatherTime: Calendar? = null
    private var location: String? = null
    private var latitude: String? = null
    private var longitude: String? = null

    /**
     * This is a var because the notice screen's result replaces the whole list. Contacts and
     * guides hold tab-joined "name\tphone" strings.
     */
    var inputDestinations: MutableList<Item> = mutableListOf()
    val inputContacts: MutableList<String> = mutableListOf()
    val inputGuides: MutableList<String> = mutableListOf()

    /**
     * Does nothing for the form fields when the intent has no "templateGroupInfo" extra. The guide
     * pre-fill at the end runs either way.
     */
    private fun insertTemplateValue() {
        val templateJson: String? = intent.getStringExtra("templateGroupInfo")
        if (templateJson != null) {
            val gti: TemplateGroupInfo = fromJson(templateJson, templateJson, TemplateGroupInfo::class.java)
            vGroupName.setText(gti.groupName)
            uploadedAvatarUrl = gti.groupIcon
            if (!uploadedAvatarUrl.isNullOrEmpty()) {
                Glide.with(this).load(uploadedAvatarUrl).into(vGroupAvatar)
            }
            if (!gti.startLocation.isNullOrEmpty()) {
                val gatherAddress = fromJson(templateJson, gti.startLocation!!, GatherAddressEntity::class.java)
                latitude = gatherAddress.lat
                longitude = gatherAddress.lng
                location = gatherAddress.name
                vGatherAddress.text = location
            }
            if (!gti.endLocation.isNullOrEmpty()) {
                val endLocationList: List<DestinationEntity> = fromJson(templateJson, gti.endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                inputDestinations.clear()
                for (it in endLocationList) {
                    // Every template destination becomes a scenic-spot Item whose content2.cityId
                    // equals its own cityId, so the notice lookup queries that id when it is
                    // positive.
                    inputDestinations.add(Item().apply item@{
                        cityId = it.city_id.toLong()
                        type = Item.TYPE_SCENIC_SPOT
                        content2 = ScenicSpotInfo().apply {
                            name = it.city_name
                            cityId = this@item.cityId
                            cityName = it.city_name
                        }
                    })
                }
            }
            if (!gti.destinationInfo.isNullOrEmpty()) {
                val destinationList: List<DestinationEntity> = fromJson(templateJson, gti.destinationInfo!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                // Descriptions are matched by city_id. Blank ids are filtered out first because
                // toLong on an empty string throws NumberFormatException.
                for (item: Item in inputDestinations) {
                    val ssCityId = item.cityId
                    destinationList.filter { it.city_id.isNotEmpty() }
                            .find { it.city_id.toLong() == ssCityId }?.let { destination ->
                                item.content2!!.cityName = destination.city_name
                                item.desc = destination.city_description
                            }

                }
                resetDestinationContent()
            }
            if (!gti.carryInfo.isNullOrEmpty()) {
                val carryInfoList: List<CarryNoticeEntity> = fromJson(templateJson, gti.carryInfo!!, object : TypeToken<List<CarryNoticeEntity>>() {}.type)
                inputCarryNoticeUIs.clear()
                for (it in carryInfoList) {
                    // toBoolean ignores case, and any other text, including null, gives false.
                    inputCarryNoticeUIs.add(CarryNoticeUIEntity(it.instructions_name).apply {
                        select = it.instructions_state.toBoolean()
                    })
                }
            }
        }
        // Requires a logged-in user. The user is added as the first guide only when both the real
        // name and the last login phone are non-empty, trimmed and joined with a tab.
        val self = App.get().currentUser!!
        val telephone = spReadString(this, "account", "last_login_telephone")
        if (!self.realName.isNullOrEmpty() && telephone.isNotEmpty()) {
            inputGuides.add("${(self.realName)!!.trim()}\t${telephone.trim()}")
            resetGuidesContent()
        }
    }

}
