/*
 * Shows the signed-in guide's certification details on a read-only screen. onCreate builds two
 * four-column picture grids with empty adapters, then refreshPersonProperties asks GuideController
 * for the guide's info. On success, each field from the response is copied into the cached
 * current-user object and written to its TextView, and both photo lists are decoded from JSON into
 * the grids. The title menu, which opens AuditActivity, and the content area stay hidden until
 * that response arrives.
 */
package com.android.travelorange.business.profile

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.currUser
import com.android.travelorange.fromJson
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.startActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.GuideInfo
import com.android.travelorange.business.account.GuideController
import com.android.travelorange.view.ExpandedRecyclerView
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.WrappableGridLayoutManager
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

class AuditResultActivity : BaseActivity() {

    /**
     * Current-user object taken from App in refreshPersonProperties and overwritten field by field
     * from the server response. Being lateinit, it must not be read before that method runs.
     */
    private lateinit var self: GuideInfo
    /**
     * Backs the grid of legallyPhotos pictures.
     */
    private lateinit var certificatePicturesAdapter: PictureEntityAdapter
    /**
     * Backs the grid of pictures decoded from the guide's other field.
     */
    private lateinit var certificatePrizeAdapter: PictureEntityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        setAnalyticsPageName("\u5bfc\u6e38\u8ba4\u8bc1")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.audit_result_activity)
        // Menu stays hidden until the guide info has been loaded
        layTitle!!.vMenu!!.run {
            visibility = View.INVISIBLE
            setOnClickListener {
                // Opens AuditActivity from the menu. The click can only happen after a successful
                // load, because the menu is invisible until then.
                this.startActivity(AuditActivity::class.java)
            }
        }

        // Four-column grid with 3f spacing. The adapter is wrapped in AlphaInAnimationAdapter so
        // items animate in, and it starts with an empty list until the response fills it.
        findViewById<ExpandedRecyclerView>(R.id.layCertificatePictures).run {
            layoutManager = WrappableGridLayoutManager(context, 4)
            addItemDecoration(SpaceItemDecoration(context).setSpace(3f))
            certificatePicturesAdapter = PictureEntityAdapter(iwHelper())
            adapter = AlphaInAnimationAdapter(certificatePicturesAdapter)
            certificatePicturesAdapter.set(ArrayList())
        }

        findViewById<ExpandedRecyclerView>(R.id.layCertificatePrize).run {
            layoutManager = WrappableGridLayoutManager(context, 4)
            addItemDecoration(SpaceItemDecoration(context).setSpace(3f))
            certificatePrizeAdapter = PictureEntityAdapter(iwHelper())
            adapter = AlphaInAnimationAdapter(certificatePrizeAdapter)
            certificatePrizeAdapter.set(ArrayList())
        }
        // Runs last because onSuccess writes into both adapters, which must already be assigned.
        refreshPersonProperties()
    }

    private fun refreshPersonProperties() {
        // Throws if App has no current user. The query itself is keyed by currUser().userId.
        self = App.get().getCurrentUser()!!
        GuideController(this).queryGuideInfo(currUser().userId, object  : SimpleObserver<GuideInfo, GuideInfo>(){
            override fun onSuccess(o: GuideInfo) {
                val guideObj = o.guideObj

                self!!.realName = guideObj.realName
                findViewById<TextView>(R.id.vRealName).text = self!!.realName
                self!!.identityNum = guideObj.identityNum
                findViewById<TextView>(R.id.vIdCard).text = self!!.identityNum
                self!!.birthday = guideObj.birthday
                // A null or 0L birthday counts as unset and shows an empty string. Any other value
                // is formatted as yyyy-MM-dd by secondsDayTimeInfo. The same rule applies to
                // tourStartTime and legallyTime below.
                findViewById<TextView>(R.id.vBirthday).text = if(self!!.birthday != null && self!!.birthday != 0L) secondsDayTimeInfo(self!!.birthday, "yyyy-MM-dd") else ""
                self!!.tourStartTime = guideObj.tourStartTime
                findViewById<TextView>(R.id.vStartTime).text = if(self!!.tourStartTime != null && self!!.tourStartTime != 0L) secondsDayTimeInfo(self!!.tourStartTime, "yyyy-MM-dd") else ""
                self!!.legallyNumber = guideObj.legallyNumber
                findViewById<TextView>(R.id.vNumber).text = self!!.legallyNumber
                self!!.legallyLanguages = guideObj.legallyLanguages
                findViewById<TextView>(R.id.vLanguage).text = self!!.legallyLanguages
                self!!.legallyTime = guideObj.legallyTime
                findViewById<TextView>(R.id.vCertificateTime).text = if(self!!.legallyTime != null && self!!.legallyTime != 0L) secondsDayTimeInfo(self!!.legallyTime, "yyyy-MM-dd") else ""
                self!!.legallyPhotos = guideObj.legallyPhotos

                var realPictures = ArrayList<PictureEntity>()
                // legallyPhotos holds a JSON array of URI strings, so ["a","b"] becomes two
                // PictureEntity items. When it is null or empty, the empty list still replaces the
                // grid's contents.
                if(!self!!.legallyPhotos.isNullOrEmpty()) {
                    fromJson<List<String>>(self!!.legallyPhotos!!, object : TypeToken<List<String>>() {}.type).forEach {
                        var pictureInfo: PictureEntity = PictureEntity()
                        pictureInfo.uri = Uri.parse(it)
                        realPictures.add(pictureInfo)
                    }
                }
                certificatePicturesAdapter.set(realPictures)

                self!!.other = guideObj.other
                // A new list is built because the previous instance was already passed to
                // certificatePicturesAdapter.
                realPictures = ArrayList<PictureEntity>()
                if(!self!!.other.isNullOrEmpty()) {
                    fromJson<List<String>>(self!!.other!!, object : TypeToken<List<String>>() {}.type).forEach {
                        var pictureInfo: PictureEntity = PictureEntity()
                        pictureInfo.uri = Uri.parse(it)
                        realPictures.add(pictureInfo)
                    }
                }
                certificatePrizeAdapter.set(realPictures)

                // The menu and the content are revealed only here. If the request fails, both stay
                // hidden and feedback comes from the ReqUi toast2 setup passed to ui().
                layTitle!!.vMenu!!.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.layContent).visibility = View.VISIBLE
            }
        }.ui(ReqUi().toast2()))
    }


}
