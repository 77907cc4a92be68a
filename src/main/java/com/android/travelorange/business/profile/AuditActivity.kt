/*
 * Lets a guide fill in identity and guide-certificate details and submit them for review. onCreate
 * wires the date pickers, the editors that return results, and two picture grids, then prefills
 * everything from the current user. Tapping submit runs field checks and then streams every
 * picture that has a local uri through upload, which swaps each entity's uri for the returned
 * remote address. Only when that stream completes does realSubmit read the fields and both
 * adapters and send the certification request. The three Calendar fields and inputLanguageList are
 * shared by the pickers, the prefill, the result handler and the submit path.
 */
package com.android.travelorange.business.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Bus
import com.android.travelorange.Candy
import com.android.travelorange.Linker
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.api.resp.PictureUploadTokenInfo
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.business.WebActivity
import com.android.travelorange.business.account.GuideEditLanguageActivity
import com.android.travelorange.business.home.MainActivity
import com.android.travelorange.calendar
import com.android.travelorange.fromJson
import com.android.travelorange.info
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.postEvent
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.timeInSeconds
import com.android.travelorange.toast
import com.android.travelorange.toast2
import com.android.travelorange.toJson
import com.android.travelorange.utils.LeakCanaryUtils
import com.android.travelorange.utils.PictureHelper
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.Sneaker
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.WrappableGridLayoutManager
import com.android.travelorange.view.picker.DatePickerDialog
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.regex.Pattern
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import kotlinx.android.synthetic.main.audit_activity.*
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/**
 * 信息完善和认证页
 */
class AuditActivity : BaseActivity() {

    /**
     * A null date means it has not been chosen yet. requestSubmitAudit stops while any of the
     * three is null, and realSubmit's !! depends on that.
     */
    private var startTime: Calendar? = null
    private var birthdayTime: Calendar? = null
    private var certificateTime: Calendar? = null
    /**
     * Created in uploadBatch before the stream starts, so the subscriber's onError and onComplete
     * can update this same notice.
     */
    private var uploadSneaker: Sneaker? = null
    /**
     * Both adapters are assigned in onCreate before refreshPersonProperties calls set on them.
     * Touching them earlier throws the lateinit exception.
     */
    private lateinit var certificatePicturesAdapter: PictureEntityAdapter2
    private lateinit var certificatePrizeAdapter: PictureEntityAdapter2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audit_activity)
        // AUDIT_TIP_CLOSE is posted both when the screen opens and again in onDestroy.
        postEvent(Bus.AUDIT_TIP_CLOSE)
        vRule.setOnClickListener {
            startActivity(WebActivity::class.java, mapOf("title" to "认证协议", "url" to Linker.ruleAudit, "share" to false.toString()))
        }
        vSubmit.setOnClickListener { requestSubmitAudit() }
        layStartTime.setOnClickListener {
            val build = DatePickerDialog.Builder(this)
            startTime?.let { build.setDefaultValue(it) }
            build.setTitle("请选择带团时间")
            build.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
                override fun onDateSelected(c: Calendar) {
                    // The chosen date is compared with the current instant, so any later moment is
                    // rejected. A rejected pick leaves the previous startTime and its text
                    // unchanged.
                    if (c.after(Calendar.getInstance())) {
                        build.toast2("带团时间不能超过今天")
                        return
                    }
                    startTime = c
                    vStartTime.text = c.info("yyyy-MM-dd")
                }
            })
            build.create().show()
        }
        // The action value "number" travels to the editor and back. onActivityResult checks it
        // before copying the returned "result" into vNumber.
        layNumber.setOnClickListener {
            startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT, arrayOf("title", "content", "action"), arrayOf("导游证编号", vNumber.text.toString(), "number"))
        }
        layLanguage.setOnClickListener {
            // The current languages are sent joined by Candy.DOT_SEPARATOR. The editor answers
            // under "selected" in the same joined form, and onActivityResult splits it back.
            startActivityForResult(GuideEditLanguageActivity::class.java, RequestCode.LANGUAGE, arrayOf("selected"), arrayOf(inputLanguageList.joinToString(Candy.DOT_SEPARATOR)))
        }
        layBirthday.setOnClickListener {
            val build = DatePickerDialog.Builder(this)
            birthdayTime?.let { build.setDefaultValue(it) }
            build.setTitle("请选择生日")
            build.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
                override fun onDateSelected(c: Calendar) {
                    if (c.after(Calendar.getInstance())) {
                        Candy.sneakerError(this@AuditActivity, "生日不能超过今天")
                        return
                    }
                    birthdayTime = c
                    vBirthday.text = c.info("yyyy-MM-dd")
                }
            })
            build.create().show()
        }
        layCertificateTime.setOnClickListener {
            val build = DatePickerDialog.Builder(this)
            certificateTime?.let { build.setDefaultValue(it) }
            build.setTitle("请选择导游证颁发时间")
            build.setOnTimeSelectedListener(object : DatePickerDialog.OnDateSelectedListener {
                override fun onDateSelected(c: Calendar) {
                    if (c.after(Calendar.getInstance())) {
                        Candy.sneakerError(this@AuditActivity, "导游证颁发时间不能超过今天")
                        return
                    }
                    certificateTime = c
                    vCertificateTime.text = c.info("yyyy-MM-dd")
                }
            })
            build.create().show()
        }

        // Both grids use four columns with 3f spacing. Their adapters start empty and are filled
        // by refreshPersonProperties at the end of onCreate.
        layCertificatePictures.setLayoutManager(WrappableGridLayoutManager(layCertificatePictures.context, 4))
        layCertificatePictures.addItemDecoration(SpaceItemDecoration(layCertificatePictures.context).setSpace(3f))
        val iwHelper = iwHelper()
        certificatePicturesAdapter = PictureEntityAdapter2(iwHelper, 2)
        layCertificatePictures.setAdapter(AlphaInAnimationAdapter(certificatePicturesAdapter))
        certificatePicturesAdapter.set(mutableListOf())

        layCertificatePrize.setLayoutManager(WrappableGridLayoutManager(layCertificatePrize.context, 4))
        layCertificatePrize.addItemDecoration(SpaceItemDecoration(layCertificatePrize.context).setSpace(3f))
        val iwHelper1 = iwHelper()
        certificatePrizeAdapter = PictureEntityAdapter2(iwHelper1, 6)
        layCertificatePrize.setAdapter(AlphaInAnimationAdapter(certificatePrizeAdapter))
        certificatePrizeAdapter.set(mutableListOf())
        // Must run after both adapters are assigned, because it calls set on each of them.
        refreshPersonProperties()
    }

    private fun refreshPersonProperties() {
        // With no current user, every field keeps its layout default and both grids stay empty.
        val self = App.get().currentUser ?: return
        vRealName.setText(self.realName)
        vIdCard.setText(self.identityNum)
        // A null or 0 birthday counts as unset. Any other value is read as seconds and turned into
        // a Calendar, so the picker opens on it and the submit check treats it as chosen.
        if (self.birthday == null || self.birthday == 0L) {
            vBirthday.text = ""
        } else {
            birthdayTime = self.birthday.calendar()
            vBirthday.text = self.birthday.secondsDayTimeInfo("yyyy-MM-dd")
        }
        if (self.tourStartTime == null || self.tourStartTime == 0L) {
            vStartTime.text = ""
        } else {
            startTime = self.tourStartTime.calendar()
            vStartTime.text = self.tourStartTime.secondsDayTimeInfo("yyyy-MM-dd")
        }
        vNumber.text = self.legallyNumber
        inputLanguageList.clear()
        // The separator is used as a regex, and dropLastWhile drops trailing empty pieces. For
        // example, an empty legallyLanguages splits into one empty piece, which is dropped, so the
        // list ends up empty and the tag area is hidden.
        val languageList = self.legallyLanguages?.split(Candy.DOT_SEPARATOR.toRegex())?.dropLastWhile { it.isEmpty() }
        if (null != languageList) inputLanguageList.addAll(languageList)
        resetLanguageContent()
        if (self.legallyTime == null || self.legallyTime == 0L) {
            vCertificateTime.text = ""
        } else {
            certificateTime = self.legallyTime.calendar()
            vCertificateTime.text = self.legallyTime.secondsDayTimeInfo("yyyy-MM-dd")
        }
        val certificateList = mutableListOf<PictureEntity>()
        // legallyPhotos holds a JSON array of strings. Each string becomes an entity with only uri
        // set, and realSubmit later sends back every entity whose uri is non-null.
        if (!self.legallyPhotos.isNullOrEmpty()) self.fromJson<List<String>>(self.legallyPhotos!!, object : TypeToken<List<String>>() {}.type).forEach {
            val pictureEntity = PictureEntity()
            pictureEntity.uri = Uri.parse(it)
            certificateList.add(pictureEntity)
        }
        certificatePicturesAdapter.set(certificateList)

        val prizeList = mutableListOf<PictureEntity>()
        if (!self.other.isNullOrEmpty()) self.fromJson<List<String>>(self.other!!, object : TypeToken<List<String>>() {}.type).forEach {
            val pictureEntity = PictureEntity()
            pictureEntity.uri = Uri.parse(it)
            prizeList.add(pictureEntity)
        }
        certificatePrizeAdapter.set(prizeList)
    }

    /**
     * Holds the languages in entry order. It is replaced by the prefill and by the editor result,
     * and shrunk by the tag clear buttons.
     */
    private val inputLanguageList = mutableListOf<String>()
    /**
     * Builds a fresh TagAdapter on every call instead of notifying the old one, and hides the tag
     * area when the list is empty.
     */
    fun resetLanguageContent() {
        layLanguageContent.visibility = if (inputLanguageList.isEmpty()) View.GONE else View.VISIBLE
        layLanguageContent.adapter = object : TagAdapter<String>(inputLanguageList) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val item = LayoutInflater.from(parent.context).inflate(R.layout.property_edit_item, parent, false)
                val vValue = item.findViewById<TextView>(R.id.vValue)
                vValue.text = s
                item.findViewById<View>(R.id.vClear).setOnClickListener {
                    // remove drops only the first equal entry, so if a language appears twice, one
                    // tap clears one copy. The rebuild then redraws the tags.
                    inputLanguageList.remove(s)
                    resetLanguageContent()
                }
                return item
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled result leaves the list as it was. An OK result with no "selected" extra
            // clears the list, because nothing is added after clear().
            RequestCode.LANGUAGE -> if (RESULT_OK == resultCode) {
                val languageStr = data?.getStringExtra("selected")
                inputLanguageList.clear()
                languageStr?.let { inputLanguageList.addAll(it.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { item -> item.isEmpty() }) }
                resetLanguageContent()
            }
            // Only results that come back with action "number" are applied, so other property
            // edits routed here are ignored.
            RequestCode.PROPERTY_EDIT -> if (RESULT_OK == resultCode && "number" == data?.getStringExtra("action")) {
                vNumber.text = data.getStringExtra("result")
            }
        }
    }

    /**
     * The checks run in a fixed order, and the first failing one shows its toast and returns. Each
     * tap therefore reports at most one problem, and nothing is uploaded until all checks pass.
     */
    private fun requestSubmitAudit() {
        if (vRealName.text.isNullOrEmpty()) {
            toast("真实姓名不能为空")
            return
        }
        if (vIdCard.text.isNullOrEmpty()) {
            toast("身份证不能为空")
            return
        }
        if (!assertIdCard(vIdCard.text.toString())) {
            toast("身份证内容似乎不正确")
            return
        }
        if (null == birthdayTime) {
            toast("生日不能为空")
            return
        }
        if (null == startTime) {
            toast("带团时间不能为空")
            return
        }
        if (vNumber.text.isNullOrEmpty()) {
            toast("导游证编号不能为空")
            return
        }
        if (inputLanguageList.isEmpty()) {
            toast("语种不能为空")
            return
        }
        if (null == certificateTime) {
            toast("颁发时间不能为空")
            return
        }
        // At least one certificate picture must have a realUri. Prize pictures are optional.
        val findAny = certificatePicturesAdapter.pictureInfoList.any { it.realUri != null }
        if (!findAny) {
            toast("导游证照片至少一张")
            return
        }
        uploadBatch()
    }

    private fun uploadBatch() {
        uploadSneaker = Sneaker.with(this).setMessage("正在上传导游证照片").setLoading(true).create()
        // Emits every entity with a localUri, certificate grid first and then prize grid. BUFFER
        // keeps them queued, because the subscriber below asks for only one item at a time.
        Flowable.create<PictureEntity>({ s ->
            certificatePicturesAdapter.pictureInfoList.filter { it.localUri != null }.forEach { s.onNext(it) }
            certificatePrizeAdapter.pictureInfoList.filter { it.localUri != null }.forEach { s.onNext(it) }
            s.onComplete()
        }, BackpressureStrategy.BUFFER).flatMap { upload(it) }.compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(object : Subscriber<PictureEntity> {
            internal lateinit var subscription: Subscription
            override fun onSubscribe(s: Subscription) {
                logd("uploadBatch onSubscribe")
                subscription = s
                // Requests one item now and one more after each onNext, which lets items through
                // one at a time until completion.
                s.request(1)
            }

            override fun onNext(pictureEntity: PictureEntity) {
                logd("uploadBatch onNext $pictureEntity")
                subscription.request(1)
            }

            override fun onError(t: Throwable) {
                loge("uploadBatch onError ${t.message}")
                // An error ends the stream, so realSubmit is not called. The notice switches to
                // its failure state, and the user has to tap submit again.
                uploadSneaker!!.notifyStateChanged(R.mipmap.sneaker_failure, "图片上传失败", 0xFFFF6C6C.toInt(), -1)
            }

            override fun onComplete() {
                logd("uploadBatch onComplete")
                // If no entity has a localUri, the stream completes at once and realSubmit runs
                // without any upload.
                uploadSneaker!!.notifyStateChanged(R.mipmap.sneaker_success, "导游证照片上传完成", -1, 0xFF1F1F1F.toInt())
                realSubmit()
            }
        })
    }

    /**
     * Handles a single picture: fetch an upload token, compress the local file, upload it, then
     * replace the entity's uri with the returned remote address and emit it once. Token,
     * compression or upload errors are passed to the subscriber.
     */
    private fun upload(pictureEntity: PictureEntity): Publisher<PictureEntity> {
        return object : Publisher<PictureEntity> {
            override fun subscribe(subscriber: Subscriber<in PictureEntity>) {
                // localUri is non-null here because uploadBatch emits only entities that passed
                // that filter.
                val url = pictureEntity.localUri!!.path
                requester().queryUploadToken().requestSchedulers().attach(this@AuditActivity).subscribe(object : SimpleObserver<PictureUploadTokenInfo, PictureUploadTokenInfo>() {
                    override fun onSuccess(t: PictureUploadTokenInfo) {
                        // A token is fetched first, then the local file is compressed and uploaded
                        // on the io scheduler. The returned string becomes the entity's uri, and
                        // the callbacks switch to the UI thread because the subscriber updates
                        // views.
                        PictureHelper.compress(url).flatMap { compressUrl -> PictureHelper.upload(compressUrl, t) }.subscribeOn(Schedulers.io()).subscribe(Consumer<String> {
                            // local uri 转化为 remote uri
                            pictureEntity.uri = Uri.parse(it)
                            runOnUiThread {
                                subscriber.onNext(pictureEntity)
                                subscriber.onComplete()
                            }
                        }, Consumer { e -> runOnUiThread { subscriber.onError(e) } })
                    }

                    override fun onError(e: Throwable) {
                        // A token failure is handled by the base observer and also forwarded to
                        // the subscriber, which ends the whole batch with an error.
                        super.onError(e)
                        subscriber.onError(e)
                    }
                })
            }
        }
    }

    private fun realSubmit() {
        val realName = vRealName.text.toString()
        val identityNum = vIdCard.text.toString()
        // These !! reads hold only because requestSubmitAudit returned early whenever one of the
        // three dates was null.
        val birthday = birthdayTime!!.timeInSeconds()
        val tourStartTime = startTime!!.timeInSeconds()
        val legallyNumber = vNumber.text.toString()
        val legallyLanguages = inputLanguageList.joinToString(Candy.DOT_SEPARATOR)
        val legallyTime = certificateTime!!.timeInSeconds()
        val urlList1 = mutableListOf<String>()
        // Certificate uris are always sent as a JSON array. Prize uris are sent as JSON only when
        // there is at least one; otherwise other is an empty string.
        certificatePicturesAdapter.pictureInfoList.filter { it.uri != null }.forEach { urlList1.add(it.uri!!.toString()) }
        val legallyPhotos = this@AuditActivity.toJson(urlList1)
        val urlList2 = mutableListOf<String>()
        certificatePrizeAdapter.pictureInfoList.filter { it.uri != null }.forEach { urlList2.add(it.uri!!.toString()) }
        val other = if (urlList2.isEmpty()) "" else this@AuditActivity.toJson(urlList2)
        requester().certificate(realName, identityNum, tourStartTime, legallyNumber, legallyLanguages, legallyPhotos, legallyTime, other, birthday).attach(this).requestSchedulers().subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
            override fun onSuccess(t: EmptyEntity) {
                // On success, the user's status is set to STATUS_AUDIT_ING and stored back on App.
                // The first event is then posted, and the second names MainActivity's simple class
                // name as the screen to keep open.
                val self = App.get().currentUser!!
                self.status = GuideInfo.STATUS_AUDIT_ING
                App.get().currentUser = self
                postEvent(Bus.PUSH_NEW_MESSAGE)
                postEvent(Bus.FINISH_EXCEPT, MainActivity::class.java.simpleName)
            }
        }.ui(ReqUi().sneaker(this@AuditActivity, "认证提交中", "认证已提交")))
    }

    override fun onDestroy() {
        super.onDestroy()
        LeakCanaryUtils.clearTextLineCache()
        postEvent(Bus.AUDIT_TIP_CLOSE)
    }

    private fun assertIdCard(idCard: String): Boolean {
        // Accepts exactly 18 characters: a nonzero digit and five more digits, a year starting
        // with 18, 19, 2 or 3, a month from 01 to 12, a day code, three digits, and a final digit
        // or X/x. For example, 17 digits fail, and a trailing lowercase x passes.
        val pattern = Pattern.compile("^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$")
        val matcher = pattern.matcher(idCard)
        return matcher.matches()
    }

}
