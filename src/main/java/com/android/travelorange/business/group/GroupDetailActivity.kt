/*
 * Shows one tour group's details: it fetches the group from the server, fills the header, trip
 * dates, meeting point, destinations, clickable contact and guide phone lists, destination notices
 * and the carry-item checklist. Content and the group menu stay hidden until requestQueryGroupInfo
 * succeeds, and onSuccess stores the result in gi, which the click handlers read later. The carry
 * checklist is stored locally per group after the user edits it in GroupCarryNoticeActivity, and
 * that local copy takes precedence over the server's list on every reload. A bus event of type
 * GROUP_INFO_CHANGED triggers the same query again, and the scroll listener fades the title bar in
 * as the header scrolls away.
 */
package com.android.travelorange.business.group

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.asImageInto
import com.android.travelorange.calendar
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.utils.AlignedTextUtils
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.ColorEvaluator
import com.android.travelorange.view.ScrollView2
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

class GroupDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.group_detail_activity)

        // The fade distance assumes a 300dp header; at density 3 this is 900px.
        headerHeight = convertDpToPx(300f).toInt()

        // Underline and status-bar placeholder start fully transparent, matching a fade progress
        // of 0 at scroll position 0.
        layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = 0f
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.setBackgroundResource(
            R.drawable.fit_title_status_shadow)
        layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = 0f

        // Fade the title bar in as the header scrolls away
        findViewById<ScrollView2>(R.id.layScroll).setOnScrollListener(object : ScrollView2.OnScrollListener {

            override fun onScroll(scrollY: Int) {

                // Before layout the title height is 0, so this guard avoids dividing by a zero or
                // meaningless span.
                if (headerHeight == 0 || layTitle!!.height == 0)
                    return

                // Progress is scroll offset over (header height minus title height), capped at 1.
                // Example: header 900px, title 150px gives 750; scrollY 375 gives 0.5, and scrollY
                // 800 gives 1.
                var process = if (scrollY < headerHeight - layTitle!!.height) {
                    scrollY.toFloat() / (headerHeight - layTitle!!.height)
                } else {
                    1f
                }

                // Overscroll can report a negative scrollY, which would give a negative progress;
                // it is clamped to 0.
                if (process < 0) {
                    process = 0f
                }

                // The background blends from 0x00ffffff (transparent white) to opaque white by the
                // same progress used for both alphas.
                layTitle?.setBackgroundColor(colorEvaluator.evaluate(process, 0x00ffffff, 0xffffffff.toInt()))
                layTitle?.findViewById<View>(R.id.vUnderline)?.alpha = process
                layTitle?.findViewById<View>(R.id.vStatusBarPlaceholder)?.alpha = process
            }
        })

        // Both stay hidden until the group info loads; onSuccess reveals the menu, and layContent
        // is handed to ReqUi's fadeIn.
        findViewById<GroupDetailMenuLayout>(R.id.layGroupMenu).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layContent).visibility = View.GONE

        findViewById<TextView>(R.id.vDestinationTip).text = AlignedTextUtils.justifyString("目的地", 4)
        findViewById<TextView>(R.id.vGuidesTip).text = AlignedTextUtils.justifyString("联系导游", 5)

        findViewById<LinearLayout>(R.id.laySafetyNotice).setOnClickListener {

            analyticsOnEvent(this, "main_group_operating_id", arrayOf("operating"), arrayOf("查看安全须知"))

            startActivity(GroupSafetyNoticeActivity::class.java)
        }

        // The contact and guide texts carry ClickableSpans, which only receive taps with
        // LinkMovementMethod; the transparent highlight hides the default press background.
        findViewById<TextView>(R.id.vContacts).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.vContacts).movementMethod = LinkMovementMethod.getInstance()

        findViewById<TextView>(R.id.vGuides).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.vGuides).movementMethod = LinkMovementMethod.getInstance()

        findViewById<ImageView>(R.id.vGatherAddressIcon).setOnClickListener(addressMapListener)
        findViewById<TextView>(R.id.vGatherAddress).setOnClickListener(addressMapListener)

        findViewById<TextView>(R.id.vCode).setOnClickListener {

            analyticsOnEvent(this, "main_group_operating_id", arrayOf("operating"), arrayOf("识别码展示"))

            // Reads gi, so it depends on a completed load; the dialog receives the identification
            // code.
            GroupDetailQRCodeDialog.Builder(this)
                .setValue(gi.identificationCode!!)
                .create()
                .show()
        }

        findViewById<LinearLayout>(R.id.layCarryNotice).setOnClickListener {

            analyticsOnEvent(this, "main_group_operating_id", arrayOf("operating"), arrayOf("查看携带物品须知"))

            // Passes the current checklist as JSON under "carryNotices"; the edited list returns
            // under the same key in onActivityResult.
            startActivityForResult(GroupCarryNoticeActivity::class.java, RequestCode.CARRY_NOTICES,
                                   arrayOf("carryNotices"), arrayOf(toJson(inputCarryNoticeUIs)))
        }

        requestQueryGroupInfo()
    }

    private fun requestQueryGroupInfo() {

        // Read from the intent on each call, so a bus-triggered refresh queries the same group.
        groupId = intent.getStringExtra("groupId")

        requester(this).queryGroupInfo(
            groupId
        ).requestSchedulers(
        ).attach(
            this
        ).subscribe(object : SimpleObserver<GroupInfo, GroupInfo>() {

            // Each section is filled independently; the start location and destination notices are
            // parsed inside their own try blocks, so a bad payload there only prints a stack trace
            // and leaves that view unchanged.
            override fun onSuccess(data: GroupInfo) {

                gi = data.groupInfo

                layTitle?.title(gi.groupName)

                gi.groupIcon.asImageInto(findViewById(R.id.vCover), GlideOptions.CenterCrop, R.mipmap.default_avatar_group)

                findViewById<TextView>(R.id.vCode).text = gi.identificationCode

                val tripStartTime = gi.startTime.calendar()
                val tripEndTime = gi.endTime.calendar()

                // Dates use the yyyy-MM-dd pattern; the day count comes from Candy.timeInterval
                // over the two calendars.
                findViewById<TextView>(R.id.vTripTime).text =
                    "出发 " + gi.startTime.secondsDayTimeInfo("yyyy-MM-dd") +
                            "\n结束 " + gi.endTime.secondsDayTimeInfo("yyyy-MM-dd") +
                            " (共" + Candy.timeInterval(tripStartTime, tripEndTime) + "日)"

                findViewById<TextView>(R.id.vGatherTime).text = gi.meetingTime.secondsDayTimeInfo()

                try {

                    if (!gi.startLocation.isNullOrEmpty()) {

                        val start = fromJson(gi.startLocation!!, GatherAddressEntity::class.java)

                        // Without both coordinates the map cannot open, so the icon becomes
                        // INVISIBLE, keeping its space; the address name is still shown.
                        if (start.lat.isNullOrEmpty() || start.lng.isNullOrEmpty()) {

                            findViewById<ImageView>(R.id.vGatherAddressIcon).visibility = View.INVISIBLE
                        } else {

                            findViewById<ImageView>(R.id.vGatherAddressIcon).visibility = View.VISIBLE
                        }

                        findViewById<TextView>(R.id.vGatherAddress).text = start.name
                    }
                } catch (e: Exception) {

                    e.printStackTrace()
                }

                val destList = fromJson<List<DestinationEntity>>(gi.endLocation!!,
                    object : TypeToken<List<DestinationEntity>>() {}.type)

                // Each destination is rendered through its toString and separated by single
                // spaces.
                findViewById<TextView>(R.id.vDestination).text = destList.joinToString(" ")

                if (!gi.contacts.isNullOrEmpty()) {

                    val contactList = fromJson<List<ContactEntity>>(gi.contacts!!,
                        object : TypeToken<List<ContactEntity>>() {}.type)

                    // The displayed text is the entries' toString values joined by newlines, so
                    // span ranges must be computed from the same strings.
                    val builder = SpannableStringBuilder(contactList.joinToString("\n"))

                    // Running offset of the current entry. Example: entries "A 123" and "B 45"
                    // give spans 0..5 and 6..10, because each step adds the length plus one for
                    // the newline.
                    var startIndex = 0
                    for (i in contactList.indices) {

                        builder.setSpan(object : ClickableSpan() {

                            public override fun updateDrawState(ds: TextPaint) {

                                super.updateDrawState(ds)
                                ds.color = 0xFF4FA1DB.toInt()
                                ds.isUnderlineText = false
                            }

                            // Captures index i, so each span dials its own entry's contact_phone.
                            override fun onClick(widget: View) {

                                val phone = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactList[i].contact_phone))
                                // Opens the dialer with the number filled in; ACTION_DIAL does not
                                // place the call itself.
                                phone.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(phone)
                            }
                        }, startIndex, startIndex + contactList[i].toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        startIndex += contactList[i].toString().length + "\n".length
                    }

                    findViewById<TextView>(R.id.vContacts).text = builder
                }

                if (!gi.guides.isNullOrEmpty()) {

                    val guideList = fromJson<List<GuideEntity>>(gi.guides!!,
                        object : TypeToken<List<GuideEntity>>() {}.type)

                    // Same span layout as the contact list, built from the guides and their
                    // guide_phone.
                    val builder = SpannableStringBuilder(guideList.joinToString("\n"))

                    var startIndex = 0
                    for (i in guideList.indices) {

                        builder.setSpan(object : ClickableSpan() {

                            public override fun updateDrawState(ds: TextPaint) {

                                super.updateDrawState(ds)
                                ds.color = 0xFF4FA1DB.toInt()
                                ds.isUnderlineText = false
                            }

                            override fun onClick(widget: View) {

                                val phone = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + guideList[i].guide_phone))
                                phone.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(phone)
                            }
                        }, startIndex, startIndex + guideList[i].toString().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                        startIndex += guideList[i].toString().length + "\n".length
                    }

                    findViewById<TextView>(R.id.vGuides).text = builder
                }

                try {

                    // The notice layout is only made visible here; a later refresh with no
                    // destination info leaves its earlier visibility unchanged.
                    if (!gi.groupNotice?.destinationInfo.isNullOrEmpty()) {

                        val destList = fromJson<List<DestinationEntity>>(gi.groupNotice!!.destinationInfo!!,
                            object : TypeToken<List<DestinationEntity>>() {}.type)

                        findViewById<GroupDetailDestinationNoticeLayout>(R.id.layDestinationNotice).set(destList)
                        findViewById<GroupDetailDestinationNoticeLayout>(R.id.layDestinationNotice).visibility = View.VISIBLE
                    }
                } catch (e: Exception) {

                    e.printStackTrace()
                }

                // The key combines the constant with the group id, e.g. "detailSelfCarryInfo#42",
                // so each group keeps its own edited checklist.
                val selfInfo = spReadString("group", "$KEY_DETAIL_SELF_CARRY#$groupId")
                if (selfInfo.isNotEmpty()) {

                    inputCarryNoticeUIs = fromJson(selfInfo, object : TypeToken<List<CarryNoticeUIEntity>>() {}.type)

                    // Only selected items are listed; with none selected the text is empty and the
                    // view is GONE.
                    findViewById<TextView>(R.id.vCarryNotice).text =
                        inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                    findViewById<TextView>(R.id.vCarryNotice).visibility =
                        if (findViewById<TextView>(R.id.vCarryNotice).text.isNullOrEmpty()) View.GONE else View.VISIBLE
                } else {

                    // Used only when no local copy exists; if the server sends no carryInfo, the
                    // list keeps its previous contents.
                    gi.groupNotice?.carryInfo?.run {

                        val serverInfo = fromJson<List<CarryNoticeEntity>>(this,
                            object : TypeToken<List<CarryNoticeEntity>>() {}.type)

                        inputCarryNoticeUIs = arrayListOf()

                        serverInfo.forEach {
                            val noticeEntity = CarryNoticeUIEntity(it.instructions_name)
                            // The server sends the state as a string, so only the exact value
                            // "true" marks an item selected.
                            noticeEntity.select = it.instructions_state == "true"
                            inputCarryNoticeUIs.add(noticeEntity)
                        }

                        findViewById<TextView>(R.id.vCarryNotice).text =
                            inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                        findViewById<TextView>(R.id.vCarryNotice).visibility =
                            if (findViewById<TextView>(R.id.vCarryNotice).text.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                }

                // The menu gets the fresh GroupInfo before it is shown, so its actions work on the
                // loaded group.
                findViewById<GroupDetailMenuLayout>(R.id.layGroupMenu).groupInfo = gi
                findViewById<GroupDetailMenuLayout>(R.id.layGroupMenu).visibility = View.VISIBLE
            }
        }.ui(
            ReqUi().toast2(
            ).fadeIn(
                findViewById(R.id.layContent)
            )
        ))
    }

    /**
     * Only a RESULT_OK return with a non-empty "carryNotices" extra replaces the checklist;
     * cancelling leaves the display and stored copy untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RequestCode.CARRY_NOTICES) {
            if (resultCode == Activity.RESULT_OK) {

                val notices = data?.getStringExtra("carryNotices")
                if (!notices.isNullOrEmpty()) {

                    inputCarryNoticeUIs = fromJson(notices!!, object : TypeToken<List<CarryNoticeUIEntity>>() {}.type)

                    findViewById<TextView>(R.id.vCarryNotice).text =
                        inputCarryNoticeUIs.filter { it.select }.joinToString("\n")
                    findViewById<TextView>(R.id.vCarryNotice).visibility =
                        if (findViewById<TextView>(R.id.vCarryNotice).text.isNullOrEmpty()) View.GONE else View.VISIBLE

                    // Persisting here is what makes the local copy win over the server list on the
                    // next load or bus-driven refresh.
                    spWrite("group", "$KEY_DETAIL_SELF_CARRY#$groupId", toJson(inputCarryNoticeUIs))
                }
            }
        }
    }

    /**
     * Group changes broadcast on the bus re-run the full query, which also rebuilds every section.
     */
    override fun handleBusEventImpl(event: BusEvent) {
        super.handleBusEventImpl(event)

        if (event.act == Bus.GROUP_INFO_CHANGED) {
            requestQueryGroupInfo()
        }
    }

    /**
     * Reads gi at click time rather than at construction, so it sees the latest loaded group. It
     * returns silently when the start location is empty, fails to parse or parses to null.
     */
    private val addressMapListener = View.OnClickListener {

        val location = gi.startLocation
        if (location.isNullOrEmpty()) return@OnClickListener
        val gatherAddress = try {
            fromJson(location!!, GatherAddressEntity::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return@OnClickListener
        } ?: return@OnClickListener

        // The map opens only when both coordinates are non-empty; analytics are recorded only in
        // that case.
        if (!gatherAddress.lat.isNullOrEmpty() && !gatherAddress.lng.isNullOrEmpty()) {

            analyticsOnEvent(this, "main_group_operating_id", arrayOf("operating"), arrayOf("查看集合地点"))

            startActivity(GroupDetailMapActivity::class.java, mapOf(
                "addressTitle" to gatherAddress.name,
                "lat" to (gatherAddress.lat ?: "0"),
                "lng" to (gatherAddress.lng ?: "0")))
        }
    }

    /**
     * Shared by every scroll callback to blend the title background color.
     */
    private val colorEvaluator = ColorEvaluator()

    /**
     * Assigned in onSuccess and replaced on every refresh; the click handlers and the menu read
     * it.
     */
    private lateinit var gi: GroupInfo
    private lateinit var groupId: String
    /**
     * Stays 0 until onCreate sets it, and the scroll guard returns early while it is 0.
     */
    private var headerHeight = 0

    /**
     * Working copy of the carry checklist: filled from local storage or the server, replaced by
     * the editor's result and sent back to the editor as JSON.
     */
    private var inputCarryNoticeUIs: MutableList<CarryNoticeUIEntity> = arrayListOf()

    companion object {
        // Prefix of the per-group preference key in the "group" store; the group id is appended
        // after "#".
        private const val KEY_DETAIL_SELF_CARRY = "detailSelfCarryInfo"
    }
}
