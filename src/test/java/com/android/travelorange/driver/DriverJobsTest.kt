package com.android.travelorange.driver

import android.app.Activity
import android.content.Intent
import android.view.View
import com.android.travelorange.message.rowOf
import com.android.travelorange.profile.follow
import com.android.travelorange.profile.profileTab
import com.android.travelorange.profile.shown
import org.robolectric.Shadows.shadowOf
import android.widget.TextView
import com.android.travelorange.TestApi
import com.android.travelorange.business.guide.GuideCarInfoActivity
import com.android.travelorange.idleUntil
import com.android.travelorange.spReadDecrypt
import com.android.travelorange.spWriteEncrypt
import com.android.travelorange.withText
import com.garbelor.guide.question.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Types [text] into the text screen that clicking [id] opens, and hands it back. */
fun property(screen: Activity, id: Int, text: String) {
    screen.findViewById<View>(id).performClick()
    val asked = shadowOf(screen).nextStartedActivityForResult
    val controller = Robolectric.buildActivity(com.android.travelorange.business.PropertyEditActivity::class.java, asked.intent).setup()
    val edit = controller.get()
    edit.findViewById<android.widget.EditText>(R.id.vInput).setText(text)
    edit.findViewById<com.android.travelorange.view.TitleLayout>(R.id.layTitle).vMenu!!.performClick()
    controller.pause().stop().destroy()
    shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
}

/** The gallery's part: a picture picked for the request that [screen] made last. */
fun galleryPick(screen: Activity) {
    shadowOf(android.os.Looper.getMainLooper()).idle()
    val asked = shadowOf(screen).nextStartedActivityForResult
    val photo = java.io.File.createTempFile("photo", ".png", screen.cacheDir)
    photo.outputStream().use { android.graphics.Bitmap.createBitmap(200, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(photo)))
}

/** Clicks the picture [id] and picks one from the album in the sheet it opens. */
fun photo(screen: Activity, id: Int) {
    screen.findViewById<View>(id).performClick()
    com.android.travelorange.clickInDialog("从相册中选择")
    galleryPick(screen)
}

/** Clicks [id], which opens the system date picker, and takes today. */
fun today(screen: Activity, id: Int) {
    screen.findViewById<View>(id).performClick()
    (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
}

@RunWith(RobolectricTestRunner::class)
class DriverJobsTest {
    @Before
    fun setUp() {
        TestApi.reset()
        TestApi.signIn()
    }

    /** The profile tab of the signed-in guide, whose car certification has status [carStatus]. */
    private fun profileWithCar(carStatus: Int): Activity {
        TestApi.server.state.users[10001L]!!.addProperty("carStatus", carStatus)
        TestApi.signIn()
        return profileTab()
    }

    /** Clicks the profile's car certification row, past the screens the tab opened on its own. */
    private fun clickCarRow(main: Activity) {
        while (shadowOf(main).nextStartedActivity != null) Unit
        shown(main.window.decorView, R.id.layDriver)!!.performClick()
    }

    /** Step 1 of the wizard: name, ID number and the three ID card photos. */
    private fun fillStep1(audit: Activity) {
        property(audit, R.id.layRealName, "王小明")
        property(audit, R.id.layIdCardNumber, "11010119900101123X")
        listOf(R.id.vIdCard1, R.id.vIdCard2, R.id.vIdCard3).forEach { photo(audit, it) }
    }

    /** My car certification shows the plate, the car type's name and its price range. */
    @Test
    fun viewCarCertification() {
        val intent = Intent(RuntimeEnvironment.getApplication(), GuideCarInfoActivity::class.java)
                .putExtra("certificateInfo", "{\"carType\": 2, \"drivingCarNum\": \"沪A12345\", \"carPhoto\": \"[]\"}")
        val info = Robolectric.buildActivity(GuideCarInfoActivity::class.java, intent).setup().get()
        idleUntil { info.findViewById<TextView>(R.id.vCarType).text.toString() == "商务7座" }
        assertEquals("沪A12345", info.findViewById<TextView>(R.id.vCarNumber).text.toString())
        assertEquals("￥500-800/天", info.findViewById<TextView>(R.id.vCarPrice).text.toString())
    }

    /** Clicks the step's next button and waits (clock running) until step [from] has slid away. */
    private fun next(audit: Activity, button: Int, from: Int) {
        audit.findViewById<View>(button).performClick()
        idleUntil(15000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); audit.findViewById<View>(from).visibility == View.GONE }
    }

    /** The 7 steps filled in, with their photos uploaded (step 1 opened again from the summary and left with Back), reach the server as one certification under review. */
    @Test
    fun carCertificationWizard() {
        val main = profileWithCar(1)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        clickCarRow(main)
        val audit: Activity = follow(main)
        fillStep1(audit)
        next(audit, R.id.vStep1Next, R.id.layStep1)
        listOf(R.id.vCampLicenses, R.id.vCampLicenses2).forEach { photo(audit, it) }
        next(audit, R.id.vStep2Next, R.id.layStep2)
        property(audit, R.id.layTransport, "310000123456")
        photo(audit, R.id.vTransport)
        next(audit, R.id.vStep3Next, R.id.layStep3)
        property(audit, R.id.layLicenceNumber, "310101123456")
        today(audit, R.id.layLicenceTime)
        photo(audit, R.id.vLicence)
        next(audit, R.id.vStep4Next, R.id.layStep4)
        property(audit, R.id.layCarNumber, "沪A12345")
        today(audit, R.id.layCarNumberTime)
        listOf(R.id.vPermit, R.id.vCarNumberImage).forEach { photo(audit, it) }
        val cars = audit.findViewById<android.view.ViewGroup>(R.id.vCarPreview)
        idleUntil { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); cars.childCount > 0 }
        (cars.getChildAt(0) as android.view.ViewGroup).getChildAt(0).performClick()
        galleryPick(audit)
        audit.findViewById<View>(R.id.layVehicleMode).performClick()
        val request = shadowOf(audit).peekNextStartedActivityForResult()
        val types: Activity = follow(audit)
        var row: View? = null
        idleUntil { row = types.window.decorView.withText("商务7座")?.let(::rowOf); row != null }
        row!!.performClick()
        android.app.Instrumentation().callActivityOnDestroy(types)
        shadowOf(audit).receiveResult(request.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        next(audit, R.id.vStep5Next, R.id.layStep5)
        today(audit, R.id.layInsuranceTime1)
        today(audit, R.id.layInsuranceTime2)
        listOf(R.id.vInsurance1, R.id.vInsurance2).forEach { photo(audit, it) }
        next(audit, R.id.vStep6Next, R.id.layStep6)
        assertEquals("沪A12345", audit.findViewById<TextView>(R.id.vCarNumberPre).text.toString())
        audit.findViewById<View>(R.id.vIdCardEdit).performClick()
        audit.onBackPressed()
        audit.findViewById<View>(R.id.vStep7Next).performClick()
        idleUntil(15000) { audit.isFinishing }
        val user = TestApi.server.state.users[10001L]!!
        assertEquals(2, user["carStatus"].asInt)
        val info = user["carInfo"].asJsonObject
        assertEquals("沪A12345", info["drivingCarNum"].asString)
        assertEquals(2, info["carType"].asInt)
        listOf("identityPhotoCon", "quasiBankLicenseFace", "transportPermitFace", "drivePhoto", "carNumPhoto", "businessSafePhoto").forEach {
            org.junit.Assert.assertTrue(it, TestApi.upload.files.containsKey(info[it].asString.substringAfterLast("/")))
        }
        assertEquals(1, com.google.gson.JsonParser().parse(info["carPhoto"].asString).asJsonArray.size())
        assertEquals(2, com.android.travelorange.App.get().currentUser!!.carStatus)
    }

    /** A new plate number and plate photo are sent as a change to the approved certification, which goes back to review. */
    @Test
    fun editCarCertification() {
        val user = TestApi.server.state.users[10001L]!!
        user.addProperty("carStatus", 4)
        user.add("carInfo", com.google.gson.JsonObject().apply {
            listOf("identityPhoto", "identityPhotoFace", "identityPhotoCon", "quasiBankLicense", "quasiBankLicenseFace", "transportPermitFace",
                    "drivePhoto", "drivingPhoto", "carNumPhoto", "forceSafePhoto", "businessSafePhoto").forEach { addProperty(it, "http://img.example/$it.jpg") }
            listOf("driveEndTime", "drivingEndTime", "forceSafeEndTime", "businessSafeEndTime").forEach { addProperty(it, 1893456000L) }
            addProperty("userId", 10001); addProperty("status", 7); addProperty("identityName", "王小明"); addProperty("identityIdNum", "11010119900101123X")
            addProperty("transportPermitNum", "310000123456"); addProperty("driveNum", "310101123456"); addProperty("drivingCarNum", "沪A12345")
            addProperty("carType", 2); addProperty("carPhoto", "[\"http://img.example/car.jpg\"]")
        })
        TestApi.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = profileTab()
        com.android.travelorange.postEvent(main, com.android.travelorange.Bus.PUSH_REFRESH_PERSON_INFO)
        idleUntil { main.spReadDecrypt("account", "certificateCarInfo_encrypt#10001").contains("沪A12345") }
        clickCarRow(main)
        val edit: Activity = follow(main)
        assertEquals("沪A12345", edit.findViewById<TextView>(R.id.vCarNumberPre).text.toString())
        edit.findViewById<View>(R.id.vPermitEdit).performClick()
        property(edit, R.id.layCarNumber, "沪B54321")
        photo(edit, R.id.vCarNumberImage)
        edit.findViewById<View>(R.id.vStep5Submit).performClick()
        idleUntil(15000) { user["carStatus"].asInt == 2 }
        val info = user["carInfo"].asJsonObject
        assertEquals("沪B54321", info["drivingCarNum"].asString)
        org.junit.Assert.assertTrue(TestApi.upload.files.containsKey(info["carNumPhoto"].asString.substringAfterLast("/")))
        idleUntil { edit.findViewById<TextView>(R.id.vCarNumberPre).text.toString() == "沪B54321" }
    }

    /** A step with its fields or photos missing, or whose photos cannot be uploaded, is not left, and nothing is sent. */
    @Test
    fun wizardStepChecks() {
        val main = profileWithCar(1)
        clickCarRow(main)
        val audit: Activity = follow(main)
        audit.findViewById<View>(R.id.vStep1Next).performClick()
        assertEquals("请输入真实姓名", com.android.travelorange.profile.lastToast())
        property(audit, R.id.layRealName, "王小明")
        property(audit, R.id.layIdCardNumber, "11010119900101123X")
        audit.findViewById<View>(R.id.vStep1Next).performClick()
        assertEquals("请上传手持身份证照片", com.android.travelorange.profile.lastToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        listOf(R.id.vIdCard1, R.id.vIdCard2, R.id.vIdCard3).forEach { photo(audit, it) }
        audit.cacheDir.listFiles { f -> f.name.startsWith("picked") }!!.first().delete()
        val uploaded = synchronized(TestApi.upload.files) { TestApi.upload.files.size }
        audit.findViewById<View>(R.id.vStep1Next).performClick()
        org.junit.Assert.assertFalse(audit.findViewById<View>(R.id.vStep1Next).isEnabled)
        idleUntil { audit.findViewById<View>(R.id.vStep1Next).isEnabled }
        // The batch fails at its first failure while its two other pictures are still compressed and sent; they are waited
        // for, since one still under way when the test ends fails (its files gone) in the next test's process.
        idleUntil { synchronized(TestApi.upload.files) { TestApi.upload.files.size } == uploaded + 2 }
        assertEquals(View.VISIBLE, audit.findViewById<View>(R.id.layStep1).visibility)
        org.junit.Assert.assertFalse(TestApi.server.state.users[10001L]!!.has("carInfo"))
    }

    /** A step left is saved on the server and on the device; the wizard opened again resumes from it without new photos. */
    @Test
    fun wizardResumesFromDraft() {
        val main = profileWithCar(1)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val user = TestApi.server.state.users[10001L]!!
        clickCarRow(main)
        val audit: Activity = follow(main)
        fillStep1(audit)
        next(audit, R.id.vStep1Next, R.id.layStep1)
        idleUntil { user["carInfo"]?.asJsonObject?.get("identityName")?.asString == "王小明" }
        shown(main.window.decorView, R.id.layDriver)!!.performClick()
        val again: Activity = follow(main)
        assertEquals("王小明", again.findViewById<TextView>(R.id.vRealName).text.toString())
        next(again, R.id.vStep1Next, R.id.layStep1)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.layStep2).visibility)
    }

    /** An approved car certification whose data is not on the device asks the guide to sign in again. */
    @Test
    fun editNeedsStoredCertification() {
        val main = profileWithCar(4)
        main.spWriteEncrypt("account", "certificateCarInfo_encrypt#10001", "")
        clickCarRow(main)
        assertEquals("带车导游认证数据丢失，请重新登录", com.android.travelorange.profile.lastToast())
        org.junit.Assert.assertNull(shadowOf(main).nextStartedActivity)
    }

    /** The car type picked from the server's list is shown on the certification form. */
    @Test
    fun pickCarType() {
        val main = profileWithCar(1)
        clickCarRow(main)
        val audit: Activity = follow(main)
        audit.findViewById<View>(R.id.layVehicleMode).performClick()
        val request = shadowOf(audit).peekNextStartedActivityForResult()
        val types: Activity = follow(audit)
        var row: View? = null
        idleUntil { row = types.window.decorView.withText("商务7座")?.let(::rowOf); row != null }
        row!!.performClick()
        assertEquals("2", shadowOf(types).resultIntent.getStringExtra("carType"))
        shadowOf(audit).receiveResult(request.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        idleUntil { audit.findViewById<TextView>(R.id.vCarType).text.toString() == "商务7座" }
    }
}
