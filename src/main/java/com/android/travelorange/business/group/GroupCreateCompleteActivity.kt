/*
 * Shows the result of creating a group. It parses the GroupInfo passed as JSON in the "groupInfo"
 * intent extra, then shows the group name and a QR code built from the group's identification
 * code. It also sets up buttons for adding members, opening the group detail and saving the QR
 * code. At start it posts FINISH events for the earlier creation screens. The qrCode field is
 * filled during onCreate and read later by the title-menu click handler, while the banner is shown
 * only when a banner event can be generated.
 */
package com.android.travelorange.business.group

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.api.resp.GroupInfo
import com.android.travelorange.business.HzWebActivity
import com.android.travelorange.business.trip.TripCreateActivity
import com.android.travelorange.business.trip.TripCreateImageActivity
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.postEvent
import com.android.travelorange.startActivity
import com.android.travelorange.toast
import com.android.travelorange.utils.HzUtil
import com.pelnovik.hezisdk.listener.HzSDkBannerListener
import com.pelnovik.hezisdk.views.HzSDKBannerView
import com.garbelor.guide.question.R

class GroupCreateCompleteActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any click listener that reads it is set.
     */
    private lateinit var groupInfo: GroupInfo
    private var qrCode: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_create_complete_activity)

        // Each FINISH event carries a screen's simple class name, so receivers matching those
        // names can close the creation flow behind this screen.
        postEvent(Bus.FINISH, GroupCreateActivity::class.java.simpleName)
        postEvent(Bus.FINISH, TripCreateImageActivity::class.java.simpleName)
        postEvent(Bus.FINISH, TripCreateActivity::class.java.simpleName)

        // Throws if the extra is missing, because the !! rejects null before parsing.
        groupInfo = fromJson(intent.getStringExtra("groupInfo")!!, GroupInfo::class.java)

        logd("GroupCreateCompleteActivity complete create group .. ${intent.getStringExtra("groupInfo")}")
        findViewById<TextView>(R.id.vAddMember).setOnClickListener {
            // The guide flag is sent as the text "false" alongside the group id.
            startActivity(GroupAddMemberActivity::class.java,
                    mapOf("groupId" to groupInfo.groupId,
                            "guide" to false.toString()))
        }
        getLayTitle()?.vMenu?.setOnClickListener {
            // Does nothing while qrCode is null. Because it is set later in onCreate, it is
            // already present once clicks can arrive.
            qrCode?.let {
                val savePath = Candy.saveBitmap(it, groupInfo.groupName)
                it.logd("GroupCreateCompleteActivity qrCode saved to -> $savePath")
                it.toast("二维码已保存至系统相册")
            }
        }

        findViewById<TextView>(R.id.vDetail).setOnClickListener {
            // This screen posts FINISH with its own name before opening the detail, so it can
            // close instead of staying beneath the detail screen.
            postEvent(Bus.FINISH, GroupCreateCompleteActivity::class.java.simpleName)
            startActivity(GroupDetailActivity::class.java,
                    mapOf("groupId" to groupInfo.groupId))
        }

        // One pixel size is used for both width and height, so the code is square.
        val qrCodeSize = convertDpToPx(160f)
        // identificationCode must be non-null here, or the !! throws and the screen fails to open.
        qrCode = Candy.qrCode(groupInfo.identificationCode!!, qrCodeSize, qrCodeSize)
        findViewById<ImageView>(R.id.vQRCode).setImageBitmap(qrCode)
        findViewById<TextView>(R.id.vGroupName).text = groupInfo.groupName

        val banner = findViewById<HzSDKBannerView>(R.id.vBanner)
        banner.setDefaultLoadingBg(R.mipmap.default_avatar_group)
        banner.setAutoLoop(true)
        banner.setDefaultLoadingBg(R.mipmap.ic_launcher)
        banner.setPointBottomMargin(banner.convertDpToPx(10f))
        banner.setPointRightMargin(banner.convertDpToPx(6f))
        banner.setPointSize(banner.convertDpToPx(6f))
        banner.setNomalPointBgColor(0xFFBBBBBB.toInt())
        banner.setSelectPointBgColor(0xFF8B8B8B.toInt())
        banner.setImgScaleType(ImageView.ScaleType.CENTER_CROP)

        banner.setBannerListener(object : HzSDkBannerListener {
            override fun onBannerClick(view: View, position: Int, url: String): Boolean {
                logd("HzSDKBannerView onBannerClick [$url]")
                HzWebActivity.setHzSDKListener(HzUtil.hzSDKListener)
                banner.startActivity(HzWebActivity::class.java,
                        mapOf("url" to url))
                return false
            }

            override fun bannerDataIsEmpty(view: View, isEmpty: Boolean) {
                logd("HzSDKBannerView bannerDataIsEmpty [$isEmpty]")
                // The banner is hidden when the SDK reports no data, so no empty space is left in
                // the layout.
                banner.visibility = if (isEmpty) View.GONE else View.VISIBLE
            }
        })
        findViewById<HzSDKBannerView>(R.id.vBanner).setDefaultLoadingBg(R.mipmap.default_avatar_group)
        val bannerEvent = HzUtil.generateBannerEvent("YOUR_HZ_BANNER_EVENT_KEY")

        // When no banner event is generated, nothing is displayed and the banner keeps its default
        // loading background.
        if (bannerEvent != null) {
            banner.disPlayWithBean(bannerEvent)
        }
    }
}
