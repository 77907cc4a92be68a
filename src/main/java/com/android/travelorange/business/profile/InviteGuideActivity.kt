/*
 * Shows an invite code from the launching intent's "code" extra as a row of up to eight digit
 * images. It also lets the user copy the code to the clipboard or share an app-download link
 * through ShareHelper. onCreate wires the buttons, collects the eight digit ImageViews into vCodes
 * and trims the code to eight characters, then calls refresh. refresh hides every slot, shows the
 * first N and picks each slot's image from codeRes. Tencent SDK results arriving in
 * onActivityResult go to qqShareListener, whose callbacks only log.
 */
package com.android.travelorange.business.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.compatGetColor
import com.android.travelorange.isActivityAlive
import com.android.travelorange.logd
import com.android.travelorange.utils.ShareHelper
import com.garbelor.guide.question.R
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

class InviteGuideActivity : BaseActivity() {

    /**
     * Null only until onCreate reads the intent; after that it is non-null and holds at most eight
     * characters, and it is the same value the copy button puts on the clipboard.
     */
    private var inviteCode: String? = null

    /**
     * Images indexed by digit value, so codeRes[7] is the image for '7'; the 0 to 9 order must be
     * kept for setImageResByCharValue to pick the right one.
     */
    private val codeRes = intArrayOf(
            R.mipmap.invite_code_0,
            R.mipmap.invite_code_1,
            R.mipmap.invite_code_2,
            R.mipmap.invite_code_3,
            R.mipmap.invite_code_4,
            R.mipmap.invite_code_5,
            R.mipmap.invite_code_6,
            R.mipmap.invite_code_7,
            R.mipmap.invite_code_8,
            R.mipmap.invite_code_9
    )

    /**
     * Filled in onCreate in the order vCode1 to vCode8, so index i is the slot for the (i+1)-th
     * character; refresh relies on this order and on exactly eight entries.
     */
    private val vCodes: MutableList<ImageView> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("邀请好友")
        setStatusBackgroundColor(compatGetColor(this, R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_guide_activity)

        // On API 21 and above the window's status bar color is also set directly here, after the
        // layout is in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = 0xff94d5ef.toInt()
        }

        // A missing extra is turned into "" by onCreate, so a code that was never supplied takes
        // the error branch instead of copying.
        findViewById<ImageView>(R.id.vCopy).setOnClickListener {
            if (TextUtils.isEmpty(inviteCode)) {
                Candy.sneakerError(this, "暂无邀请码")
            } else {
                val myClipboard = App.get().getSystemService("clipboard") as ClipboardManager
                val myClip = ClipData.newPlainText("text", inviteCode)
                myClipboard.setPrimaryClip(myClip)
                Candy.sneaker(this, "已复制邀请码", R.mipmap.sneaker_info, 0xffffffff.toInt(), 0xff1f1f1f.toInt())
            }
        }

        // Both WeChat buttons send the same link, title, text and logo from Linker; only the
        // ShareHelper target differs.
        findViewById<LinearLayout>(R.id.vWechat).setOnClickListener {
            ShareHelper.wechat(this, Linker.shareAppDownload(), "旅游桔", Linker.shareAppDownloadText, Linker.shareAppLogo)
        }

        findViewById<LinearLayout>(R.id.vWechatCircle).setOnClickListener {
            ShareHelper.wechatCircle(this, Linker.shareAppDownload(), "旅游桔", Linker.shareAppDownloadText, Linker.shareAppLogo)
        }

        vCodes.addAll(
                listOf<ImageView>(
                        findViewById(R.id.vCode1),
                        findViewById(R.id.vCode2),
                        findViewById(R.id.vCode3),
                        findViewById(R.id.vCode4),
                        findViewById(R.id.vCode5),
                        findViewById(R.id.vCode6),
                        findViewById(R.id.vCode7),
                        findViewById(R.id.vCode8)
                )
        )

        // A missing extra becomes "", so refresh gets a non-null value and shows no slots. A
        // longer code is cut to its first eight characters, e.g. "1234567890" becomes "12345678",
        // because refresh would otherwise index past the eight entries of vCodes.
        inviteCode = intent.getStringExtra("code")
        if (inviteCode == null) {
            inviteCode = ""
        } else if (!TextUtils.isEmpty(inviteCode) && inviteCode!!.length > 8) {
            inviteCode = inviteCode!!.substring(0, 8)
        }

        refresh(inviteCode!!)

    }

    /**
     * Resets all eight slots to the '0' image and hides them, then shows slots 1 to N for a code
     * of length N and sets each shown slot from its character. Example: "305" shows vCode1 to
     * vCode3 with codeRes[3], codeRes[0], codeRes[5]. An empty code leaves every slot hidden. A
     * length above eight matches no branch and would fail at vCodes[i], so callers must keep the
     * code within eight characters as onCreate does.
     */
    fun refresh(code : String) {
        vCodes.forEach {
            it.setImageResource(R.mipmap.invite_code_0)
            it.visibility = View.GONE
        }
        when {
            code.length == 1 -> {
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 2 -> {
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 3 -> {
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 4 -> {
                findViewById<ImageView>(R.id.vCode4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 5 -> {
                findViewById<ImageView>(R.id.vCode5).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 6 -> {
                findViewById<ImageView>(R.id.vCode6).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode5).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 7 -> {
                findViewById<ImageView>(R.id.vCode7).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode6).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode5).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
            code.length == 8 -> {
                findViewById<ImageView>(R.id.vCode8).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode7).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode6).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode5).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode4).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode3).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode2).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vCode1).visibility = View.VISIBLE
            }
        }

        val chars = code.toCharArray()
        for (i in 0 until chars.size) {
            setImageResByCharValue(chars[i], vCodes[i])
        }

    }

    /**
     * Parses one character as a decimal number to index codeRes. A non-digit such as 'A' makes
     * toInt throw; the throw is caught here, so the slot falls back to the '0' image instead of
     * crashing.
     */
    private fun setImageResByCharValue(charVelue: Char, imageView: ImageView) {
        try {

            imageView.setImageResource(codeRes[charVelue.toString().toInt()])
        } catch (npe: Exception) {
            npe.printStackTrace()
            imageView.setImageResource(R.mipmap.invite_code_0)
        }
    }

    /**
     * Receives the QQ share outcomes passed on in onActivityResult; each callback only writes a
     * log line.
     */
    private val qqShareListener = object : IUiListener {
        override fun onComplete(p0: Any?) {
            logd(this, "qqShareListener onComplete")
            if (!isActivityAlive(this@InviteGuideActivity)) {
            }
        }

        override fun onError(p0: UiError?) {
            logd(this, "qqShareListener onError $p0")
        }

        override fun onCancel() {
            logd(this, "qqShareListener onCancel")
        }
    }

    /**
     * Each result goes first to Tencent.onActivityResultData with qqShareListener. For the request
     * and result codes checked below, it is also passed through handleResultData with the same
     * listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener)
        // Tencent SDK request code and QQ / QZone / legacy share result codes
        if (requestCode == 10100) {
            if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                Tencent.handleResultData(data, qqShareListener)
            }
        }
    }

}
