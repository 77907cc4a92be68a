/*
 * Collects the parts of a group template (name, avatar, tag, destinations, gather address and
 * carry notices) and submits them to the server, optionally prefilled from a "groupTemplateInfo"
 * JSON extra. Child screens get the current state as JSON extras and return edits through
 * onActivityResult, which updates the shared lists and fields. requestCreateTemplate works in
 * stages: it validates input, then starts one async step for the first missing prerequisite
 * (avatar upload, destination notices or carry notices) and returns. The carry-notice callback
 * shown here calls requestCreateTemplate again, and the final call builds the JSON payloads.
 * Progress and errors go through one reusable Sneaker banner.
 */
package com.android.travelorange.business.group

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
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
import com.android.travelorange.api.resp.InstructionInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.api.resp.TemplateGroupInfo
import com.android.travelorange.business.profile.TemplateTagEditActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter.Item
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter.Item.Companion.TYPE_CITY
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter.Item.Companion.TYPE_SCENIC_SPOT
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.view.Sneaker
import com.bumptech.glide.Glide
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.TagFlowLayout

class GroupTemplateCreateActivity : BaseActivity() {

    /**
     * One banner is shared by every submission stage: notifyRequestingMessageChange updates it
     * while it is showing and builds a new one otherwise.
     */
    private var requestSneaker: Sneaker? = null

    /**
     * A non-null avatar with a null uploadedAvatarUrl makes submission start with the upload
     * stage. Once the URL is set, or is prefilled from a template, that stage is skipped.
     */
    var groupAvatar: Bitmap? = null
    var uploadedAvatarUrl: String? = null
    /**
     * Holds the tag string exactly as the tag editor returns it. At submit it is split on
     * Candy.DOT_SEPARATOR into the labels array.
     */
    private var selectedTag: String? = null

    /**
     * Newest entries come first because results are inserted at index 0. Scenic spots carry
     * negative cityIds from calcMinCustomId, so cityId here is a local key, not always a real city
     * id.
     */
    var inputDestinations: MutableList<Item> = mutableListOf()
    private var inputCarryNoticeUIs: MutableList<CarryNoticeUIEntity> = mutableListOf()

    /**
     * location must be set before submit passes validation. latitude and longitude may stay null
     * and are sent as they are.
     */
    private var location: String? = null
    private var latitude: String? = null
    private var longitude: String? = null

    /**
     * Cleared at the start of each submission. The carry-notice error handler uses it if something
     * set it and otherwise falls back to its own default text.
     */
    var sneakerResultMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_template_create_activity)

        findViewById<LinearLayout>(R.id.layTag)
            .setOnClickListener {
                // The current tag is passed as "selected", or an empty string if none is chosen
                // yet, so the editor can preselect it.
                startActivityForResult(
                    TemplateTagEditActivity::class.java,
                    RequestCode.TAG_EDIT,
                    arrayOf("selected"),
                    arrayOf(selectedTag ?: "")
                )
            }

        findViewById<LinearLayout>(R.id.layGroupAvatar)
                .setOnClickListener(GroupTemplateAvatarClickListener(this))

        findViewById<LinearLayout>(R.id.layDestination)
                .setOnClickListener(
                        View.OnClickListener {
                            // The flag is passed as the string "true" because extras here are
                            // string arrays.
                            this.startActivityForResult(SearchCityActivity::class.java,
                                    RequestCode.AREA, arrayOf("isScenicSpotMode"), arrayOf(true.toString()))
                        }
                )

        findViewById<LinearLayout>(R.id.layGatherAddress)
                .setOnClickListener(
                        View.OnClickListener {
                            this.startActivityForResult(GroupMapSearchLocationActivity::class.java,
                                    RequestCode.GATHER_ADDRESS)
                        }
                )

        findViewById<LinearLayout>(R.id.layDestinationNotice)
                .setOnClickListener {
                    if (inputDestinations.isEmpty()) {
                        Candy.sneakerError(this, "请先添加目的地")
                        return@setOnClickListener
                    }
                    // The notice editor gets the whole destination list and returns it with
                    // descriptions filled in. The CITY_DESCRIPTION result then replaces
                    // inputDestinations entirely.
                    startActivityForResult(GroupDestinationNoticeActivity::class.java,
                            RequestCode.CITY_DESCRIPTION, arrayOf("destinationList"), arrayOf(toJson(inputDestinations)))
                }

        findViewById<LinearLayout>(R.id.layCarryNotice)
                .setOnClickListener(
                        View.OnClickListener {
                            this.startActivityForResult(GroupCarryNoticeActivity::class.java,
                                    RequestCode.CARRY_NOTICES, arrayOf("carryNotices"), arrayOf(toJson(inputCarryNoticeUIs)))
                        }
                )

        findViewById<LinearLayout>(R.id.laySafetyNotice)
                .setOnClickListener(
                        View.OnClickListener { startActivity(GroupSafetyNoticeActivity::class.java) }
                )

        findViewById<TextView>(R.id.vSubmit)
                .setOnClickListener { requestCreateTemplate() }

        // Runs after setContentView and the listeners because prefilling writes straight into the
        // views.
        this.insertTemplateValue()
    }

    /**
     * Builds a new adapter from the current list on every call and hides the flow layout when the
     * list is empty. Any code that replaces or mutates inputDestinations must call this for the
     * tags to update.
     */
    fun resetDestinationContent() {
        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent)
                .visibility = if (inputDestinations.isEmpty()) View.GONE else View.VISIBLE

        findViewById<TagFlowLayout>(R.id.layCityOrScenicSpotContent)
                .adapter = GroupTemplateDestinationTagAdapter(this, inputDestinations)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RequestCode.GATHER_ADDRESS -> {
                if (resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK reply must carry "location". The coordinates may be missing and
                    // then stay null.
                    location = data?.getStringExtra("location")!!
                    latitude = data!!.getStringExtra("latitude")
                    longitude = data!!.getStringExtra("longitude")
                    findViewById<TextView>(R.id.vGatherAddress).text = location
                }
            }
            RequestCode.AREA -> {
                if (resultCode == Activity.RESULT_OK) {
                    val result = data?.getStringExtra("result")
                    if (!result.isNullOrEmpty()) {
                        // The search screen returns one serialized Item, either a city or a scenic
                        // spot.
                        val item = fromJson<Item>(result!!, Item::class.java)
                        // Same city, same scenic spot id, or a custom scenic spot whose name is already listed
                        val alreadyContains = inputDestinations.firstOrNull {
                            it.cityId == item.cityId && item.type == TYPE_CITY && it.type == TYPE_CITY ||
                                    (item.type == TYPE_SCENIC_SPOT && it.type == TYPE_SCENIC_SPOT && item.content2!!.id != 0L && it.content2!!.id == item.content2!!.id) ||
                                    (it.type == TYPE_SCENIC_SPOT && item.type == TYPE_SCENIC_SPOT && item.content2!!.id == 0L && it.content2!!.name == item.content2!!.name) ||
                                    (it.type == TYPE_CITY && item.type == TYPE_SCENIC_SPOT && item.content2!!.id == 0L && it.content!!.name == item.content2!!.name)
                        }
                        // A duplicate is dropped without a message, but the tag view is still
                        // redrawn.
                        if (alreadyContains == null) {
                            // Every new scenic spot gets a fresh negative cityId; content2 keeps
                            // the real city id used for the notice lookup.
                            if (item.type == TYPE_SCENIC_SPOT) {
                                // Example: with existing cityIds 5, -1 and -3, calcMinCustomId
                                // returns -4, so two custom spots never share a key.
                                item.cityId = calcMinCustomId()
                            }
                            inputDestinations.add(0, item)
                        }
                        resetDestinationContent()
                    }
                }
            }
            RequestCode.CITY_DESCRIPTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    val descriptions = data?.getStringExtra("descriptions")
                    if (!descriptions.isNullOrEmpty()) {
                        // The list is swapped as a whole and resetDestinationContent is not
                        // called, so the tags show the old objects until the next redraw.
                        inputDestinations = fromJson<MutableList<Item>>(descriptions!!, object : TypeToken<List<Item>>() {}.type)
                    }
                }
            }
            RequestCode.CARRY_NOTICES -> {
                if (resultCode == Activity.RESULT_OK) {
                    val carryNotices = data?.getStringExtra("carryNotices")
                    if (!carryNotices.isNullOrEmpty()) {
                        inputCarryNoticeUIs = fromJson<MutableList<CarryNoticeUIEntity>>(carryNotices!!, object : TypeToken<List<CarryNoticeUIEntity>>() {}.type)
                    }
                }
            }
            RequestCode.TAG_EDIT -> {
                if (resultCode == Activity.RESULT_OK) {
                    val stringExtra = data?.getStringExtra("selected")
                    // The label is only rewritten when the returned tag differs from the current
                    // one.
                    if (stringExtra != null && this.selectedTag != stringExtra) {
                        this.selectedTag = stringExtra
                        findViewById<TextView>(R.id.vTag).text = selectedTag
                    }
                }
            }
        }
    }

    // Custom destinations get a negative id below every id already in use
    private fun calcMinCustomId(): Long {
        // Starts at -1, so the first custom id is -1. Trace for ids -2 then -1: -2 <= -1 gives -3,
        // and -1 <= -3 fails, so the result is -3. Positive ids never take part, and the result is
        // below every id in the list whatever the order.
        var nextCustomCityId: Long = -1
        for (item in inputDestinations) {
            if (item.cityId <= nextCustomCityId) {
                nextCustomCityId = item.cityId - 1
            }
        }
        return nextCustomCityId
    }

    /**
     * Checks run in a fixed order (name, at least one destination, gather address). Each failure
     * shows an error banner and stops before any request.
     */
    fun requestCreateTemplate() {
        val text = findViewById<EditText>(R.id.vGroupName)
                .text
        if (text.isNullOrEmpty()) {
            Candy.sneakerError(this, "请输入团名称")
            return
        }
        if (inputDestinations.size == 0) {
            Candy.sneakerError(this, "请添加目的地")
            return
        }
        if (location.isNullOrEmpty()) {
            Candy.sneakerError(this, "请选择集合地点")
            return
        }
        sneakerResultMessage = null
        // Stage 1: the avatar exists locally but has no uploaded URL yet. The submit button stays
        // disabled while the upload token request runs.
        if (groupAvatar != null && uploadedAvatarUrl == null) {
            notifyRequestingMessageChange("图头像上传中")
            findViewById<TextView>(R.id.vSubmit).isEnabled = false
            requester(this)
                    .queryUploadToken()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(CreateTemplateUploadObserver(this))
            return
        }
        // Stage 2 runs whenever any destination still lacks a description. The final payload
        // dereferences desc with !!, so it depends on this stage leaving none null.
        val count = inputDestinations.count { it.desc == null }
        if (count > 0) {
            notifyRequestingMessageChange("目的地须知设置中")
            findViewById<TextView>(R.id.vSubmit).isEnabled = false
            val unhandledDescriptionCities = inputDestinations.filter { it.desc == null }
            val tempEntityList = mutableListOf<DestinationNoticeEntity>()
            unhandledDescriptionCities.forEach {
                // A scenic spot contributes its city, not itself, so several spots in one city map
                // to one entity when DestinationNoticeEntity's equals treats them as the same and
                // contains removes the repeat.
                val di = DestinationNoticeEntity()
                if (it.type == TYPE_CITY) {
                    di.cityId = it.content!!.id
                    di.name = it.content!!.name
                } else if (it.type == TYPE_SCENIC_SPOT) {
                    di.cityId = it.content2!!.cityId
                    di.name = it.content2!!.cityName
                }
                if (!tempEntityList.contains(di)) {
                    tempEntityList.add(di)
                }
            }
            // Only entries with a positive cityId and no description are fetched, one request per
            // index. Each observer gets its index and the shared tempEntityList to fill in.
            val destinationIndices = tempEntityList.indices.filter { tempEntityList[it].desc == null && tempEntityList[it].cityId!! > 0 }
            destinationIndices
                    .forEach {
                        requester(this)
                                .queryDestinationInfoByCityId(tempEntityList[it].cityId!!)
                                .attach(this)
                                .requestSchedulers()
                                .subscribe(CreateTemplateDestinationObserver(it, this, tempEntityList))
                    }
            return
        }
        // Stage 3: with no carry notices set, the default ones are fetched from the server.
        if (inputCarryNoticeUIs.size == 0) {
            notifyRequestingMessageChange("携带物品须知设置中")
            findViewById<TextView>(R.id.vSubmit).isEnabled = false
            requester(this)
                    .queryInstructions(2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
                        override fun onSuccess(o: List<InstructionInfo>) {
                            // A server list without any instructions ends the flow with a toast and re-enables
                            // submit. Otherwise the fetched notices replace the local ones and
                            // submission restarts.
                            if (o.any { !it.instructions.isNullOrEmpty() }) {
                                inputCarryNoticeUIs.clear()
                                o.filter { !it.instructions.isNullOrEmpty() }.forEach { inputCarryNoticeUIs.add(CarryNoticeUIEntity(it.instructions!!)) }
                                requestCreateTemplate()
                            } else {
                                toast("服务端没有配置携带物品须知参数")
                                findViewById<TextView>(R.id.vSubmit).isEnabled = true
                            }
                        }

                        override fun onError(e: Throwable) {
                            super.onError(e)
                            // A message set earlier in this submission takes priority over the
                            // default failure text.
                            if (sneakerResultMessage.isNullOrEmpty()) {
                                sneakerResultMessage = "携带物品须知设置失败"
                            }
                            // Without a network the message is replaced by a no-network text. The
                            // banner switches to the failure icon and colours and dismisses
                            // itself.
                            notifyRequestingMessageChange(if (Candy.hasNetwork()) sneakerResultMessage!! else "暂无网络环境", true,
                                    R.mipmap.sneaker_failure, 0xFFFF6C6C.toInt(), Color.WHITE)
                            findViewById<TextView>(R.id.vSubmit).isEnabled = true
                        }
                    })
            return
        }

        // location is non-null here because validation returned early when it was empty.
        val jsonStartLocationBuilder = GatherAddressEntity(location!!, latitude, longitude)
        val jsonStartLocation = toJson(jsonStartLocationBuilder)

        // Destination cities use each item's cityId, so scenic spots are sent with their negative
        // local ids. Their names come from the spot name, or an empty string.
        val jsonDestinationsBuilder: MutableList<DestinationEntity> = mutableListOf()
        inputDestinations.forEach {
            if (it.type == TYPE_CITY) {
                jsonDestinationsBuilder.add(DestinationEntity(it.cityId.toString(), (it.content as CityInfo).name!!, null))
            } else if (it.type == TYPE_SCENIC_SPOT) {
                jsonDestinationsBuilder.add(DestinationEntity(it.cityId.toString(), (it.content2 as ScenicSpotInfo).name ?: "", null))
            }
        }
        val jsonDestinationCities = toJson(jsonDestinationsBuilder)

        // Destination infos use the city name for scenic spots and skip entries equal to one
        // already added. desc!! holds only because stage 2 has passed.
        val jsonDestinationInfosBuilder: MutableList<DestinationEntity> = mutableListOf()
        inputDestinations.forEach {
            if (it.type == TYPE_CITY) {
                val di = DestinationEntity(it.cityId.toString(), (it.content as CityInfo).name!!, it.desc!!)
                if (!jsonDestinationInfosBuilder.contains(di)) {
                    jsonDestinationInfosBuilder.add(di)
                }
            } else if (it.type == TYPE_SCENIC_SPOT) {
                val di = DestinationEntity(it.cityId.toString(), (it.content2 as ScenicSpotInfo).cityName ?: "", it.desc!!)
                if (!jsonDestinationInfosBuilder.contains(di)) {
                    jsonDestinationInfosBuilder.add(di)
                }
            }
        }
        val jsonDestinationInfos = toJson(jsonDestinationInfosBuilder)

        val jsonCarryNoticesBuilder: MutableList<CarryNoticeEntity> = mutableListOf()
        // Each notice keeps its title and its selection flag as the string form of the boolean.
        inputCarryNoticeUIs.forEach { jsonCarryNoticesBuilder.add(CarryNoticeEntity(it.title, it.select.toString())) }
        val jsonCarryNotices = toJson(jsonCarryNoticesBuilder)

        val jsonLabelsBuilder: MutableList<String> = mutableListOf()
        // A null tag leaves the builder empty, so labels are sent as an empty string rather than
        // an empty JSON array.
        selectedTag?.split(Candy.DOT_SEPARATOR)?.forEach {
            jsonLabelsBuilder.add(it)
        }
        val jsonLabels = if (jsonLabelsBuilder.isNotEmpty()) toJson(jsonLabelsBuilder) else ""

        notifyRequestingMessageChange("创建中...")
        findViewById<TextView>(R.id.vSubmit).isEnabled = false
        // With no uploaded avatar an empty URL is sent. The group name is read from the field
        // again here, not from the earlier text value.
        requester(this)
                .createGroupTemplate(uploadedAvatarUrl ?: "",
                        findViewById<EditText>(R.id.vGroupName).text.toString(), jsonStartLocation, jsonDestinationCities,
                        jsonDestinationInfos, jsonCarryNotices, jsonLabels)
                .attach(this)
                .requestSchedulers()
                .subscribe(CreateTemplateObserver(this))
    }

    /**
     * Defaults give a white banner with dark text, no result icon and no auto-dismiss. When a new
     * banner has to be built, only the message and colours are applied and it shows in the loading
     * state, so resultResId and autoDismiss act only on a banner already showing.
     */
    fun notifyRequestingMessageChange(message: String, autoDismiss: Boolean = false, resultResId: Int? = null, backgroundColor: Int = 0xFFFFFFFF.toInt(), txtColor: Int = 0xFF1F1F1F.toInt()) {
        if (requestSneaker != null && requestSneaker!!.isShowing) {
            requestSneaker!!.notifyStateChanged(resultResId, message, backgroundColor, txtColor, autoDismiss)
        } else {
            requestSneaker = Sneaker
                    .with(this)
                    .setMessage(message)
                    .setBackgroundColor(backgroundColor)
                    .setContentTextColor(txtColor)
                    .setLoading(true)
                    .create()
            requestSneaker!!.show()
        }
    }

    /**
     * Fills the form from a serialized TemplateGroupInfo. With no extra nothing happens and the
     * form stays empty.
     */
    private fun insertTemplateValue() {
        this.logd("insertTemplateValue ${intent.getStringExtra("groupTemplateInfo")}")
        val receiver = intent.getStringExtra("groupTemplateInfo")
        if (receiver != null) {
            val gti = receiver.fromJson<TemplateGroupInfo>(receiver, TemplateGroupInfo::class.java)
            findViewById<EditText>(R.id.vGroupName).setText(gti.groupName)

            // Storing the saved icon URL means the upload stage is skipped on submit unless a new
            // avatar is chosen.
            this.uploadedAvatarUrl = gti.groupIcon
            if (!this.uploadedAvatarUrl.isNullOrEmpty()) {
                Glide.with(this)
                    .load(uploadedAvatarUrl)
                    .into(findViewById<ImageView>(R.id.vGroupAvatar))
            }

            // startLocation is its own JSON string nested inside the template JSON, so it is
            // parsed a second time.
            if (!gti.startLocation.isNullOrEmpty()) {
                val gatherAddress = receiver.fromJson<GatherAddressEntity>(gti.startLocation!!, GatherAddressEntity::class.java)
                this.latitude = gatherAddress.lat
                this.longitude = gatherAddress.lng
                this.location = gatherAddress.name
                findViewById<TextView>(R.id.vGatherAddress).setText(this.location)
            }

            // Every saved destination comes back as a scenic spot keyed by its numeric city_id,
            // with city_name used for both the spot name and the city name. The earlier city/spot
            // distinction is not restored.
            if (!gti.endLocation.isNullOrEmpty()) {
                val endLocationList = receiver.fromJson<List<DestinationEntity>>(gti.endLocation!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                inputDestinations.clear()
                endLocationList.forEach {
                    val item = Item().apply item@{
                        cityId = it.city_id.toLong()
                        type = TYPE_SCENIC_SPOT
                        content2 = ScenicSpotInfo().apply {
                            name = it.city_name
                            cityId = this@item.cityId
                            cityName = it.city_name
                        }
                    }
                    inputDestinations.add(item)
                }
            }

            // Descriptions are matched to destinations by numeric city id, and entries with an
            // empty city_id are skipped. The tag view is only redrawn inside this branch.
            if (!gti.destinationInfo.isNullOrEmpty()) {
                val destinationList = receiver.fromJson<List<DestinationEntity>>(gti.destinationInfo!!, object : TypeToken<List<DestinationEntity>>() {}.type)
                inputDestinations.forEach {
                    val d = destinationList
                            .filter { destination -> destination.city_id.isNotEmpty() }
                            .firstOrNull { destination -> destination.city_id.toLong() == it.cityId }
                    if (d != null) {
                        it.content2!!.cityName = d.city_name
                        it.desc = d.city_description
                    }
                }
                this.resetDestinationContent()
            }

            // parseBoolean gives true only for "true" in any letter case. Any other value, or
            // null, leaves the notice unselected.
            if (!gti.carryInfo.isNullOrEmpty()) {
                val carryInfoList = receiver.fromJson<List<CarryNoticeEntity>>(gti.carryInfo!!, object : TypeToken<List<CarryNoticeEntity>>() {}.type)
                this.inputCarryNoticeUIs.clear()
                carryInfoList.forEach { this.inputCarryNoticeUIs.add(CarryNoticeUIEntity(it.instructions_name).apply { this@apply.select = java.lang.Boolean.parseBoolean(it.instructions_state) }) }
            }
        }
    }

}
