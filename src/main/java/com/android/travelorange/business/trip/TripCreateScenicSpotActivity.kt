/*
 * Edits one scenic spot, received as JSON in the "scenicSpotInfo" extra: its description and its
 * picture list. Each part is edited in a child screen launched for result, and onActivityResult
 * writes the answer back to both the views and the held ScenicSpotInfo. If the incoming object
 * already has a description or pics, they are shown directly; otherwise the spot is queried from
 * the server by id. Tapping the title bar menu returns the whole object as JSON and closes the
 * screen.
 */
package com.android.travelorange.business.trip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.startActivityForResult
import com.android.travelorange.view.ExpandedRecyclerView
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import java.net.URLDecoder
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter

class TripCreateScenicSpotActivity : BaseActivity() {

    /**
     * The spot being edited. It is replaced wholesale when the server query succeeds, and it is
     * serialized as the result when the menu is tapped.
     */
    private lateinit var ssi: ScenicSpotInfo
    /**
     * Backs the picture grid. Its pictureInfoList is sent to the image editor and copied into
     * ssi.pictureUriList after an edit.
     */
    private lateinit var tripPictureAdapter: PictureEntityAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.trip_create_scenic_spot_activity)

        // Registers the Uri deserializer from PictureEntity so Uri fields are read through it. The
        // matching serializer is used wherever JSON goes out.
        val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer()).create()
        // The !! makes a missing extra throw during onCreate.
        ssi = gson.fromJson(intent.getStringExtra("scenicSpotInfo")!!, ScenicSpotInfo::class.java)

        findViewById<TextView>(R.id.vDescEdit).setOnClickListener {
            // Passes the current description text, a limit of 255, the action "desc", and a 100dp
            // minimum input height converted to pixels.
            startActivityForResult(TripCreateScenicSpotActivity@ this, PropertyEditActivity::class.java,
                    RequestCode.PROPERTY_EDIT, arrayOf("title", "content", "maxLength", "action", "inputMinHeight"),
                    arrayOf("设置景点介绍", findViewById<TextView>(R.id.vDesc).text.toString(), 255.toString(),
                            "desc", TripCreateScenicSpotActivity@ this.convertDpToPx(100f).toString()))
        }

        findViewById<TextView>(R.id.vImagesEdit).setOnClickListener {
            val g = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer()).create()
            startActivityForResult(TripCreateScenicSpotActivity@ this, TripEditImageActivity::class.java,
                    RequestCode.TRIP_IMAGE_EDIT, arrayOf("title", "pictureEntityList"),
                    arrayOf("设置景点图片", g.toJson(tripPictureAdapter.pictureInfoList)))
        }

        // Falls back to an empty title when the spot has no name.
        layTitle!!.title(ssi.name ?: "")

        layTitle!!.vMenu!!.setOnClickListener {
            val g = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer()).create()
            // The caller's own "action" extra is returned unchanged alongside the serialized spot.
            setResultAndFinish(TripCreateScenicSpotActivity@ this, arrayOf("action", "result"),
                    arrayOf(intent.getStringExtra("action"), g.toJson(ssi)))
        }

        // 初始化图片选择列表
        findViewById<ExpandedRecyclerView>(R.id.layPictures).apply {
            // Lays the pictures out three to a row.
            layoutManager = GridLayoutManager(context, 3)
            addItemDecoration(SpaceItemDecoration(context).setSpace(3f).setEdgeSpace(12f))
            // Must be assigned before the branch below, which calls set on it.
            tripPictureAdapter = PictureEntityAdapter(iwHelper())
            adapter = AlphaInAnimationAdapter(tripPictureAdapter)
        }

        // 查询景点信息
        if (ssi.description != null || ssi.pics != null) {
            findViewById<TextView>(R.id.vDesc).text = ssi.description
            // An existing pictureUriList is kept as is; it is rebuilt from pics only when it is
            // null.
            if (ssi.pictureUriList == null) {
                ssi.pictureUriList = ArrayList()
                ssi.pics?.let {
                    if (it.isNotEmpty()) {
                        // pics holds a JSON array of URI strings, so ["a","b"] yields two
                        // PictureEntity items. An empty string is skipped rather than parsed.
                        fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type).forEach {
                            ssi.pictureUriList!!.add(PictureEntity().also { p -> p.uri = Uri.parse(it) })
                        }
                    }
                }
            }
            tripPictureAdapter.set(ssi.pictureUriList)
        } else requestScenicSpotInfo()
    }

    private fun requestScenicSpotInfo(){
        // With an id of zero or less, no request is sent and the description and grid stay empty.
        if (ssi.id > 0) {
            requester(this).queryScenicSpotInfo(ssi.id).requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<ScenicSpotInfo, ScenicSpotInfo>() {
                        override fun onSuccess(o: ScenicSpotInfo) {
                            // The spot is taken from the response's sightsInfo field.
                            ssi = o.sightsInfo
                            // The description is URL-decoded as UTF-8, so "a%20b" becomes "a b".
                            ssi.description = ssi.description?.let { URLDecoder.decode(it, "UTF-8") }
                            findViewById<TextView>(R.id.vDesc).text = ssi.description
                            if (ssi.pics != null) {
                                val l = ArrayList<PictureEntity>()
                                ssi.pics!!.fromJson<List<String>>(ssi.pics!!, object : TypeToken<List<String>>() {}.type).forEach {
                                    l.add(PictureEntity().also { p -> p.uri = Uri.parse(it) })
                                    tripPictureAdapter.set(l)
                                }
                            }
                        }
                    }.ui(ReqUi().toast2()))
        }
    }

    /**
     * Results other than RESULT_OK are ignored, so cancelling an editor leaves both the view and
     * ssi unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            RequestCode.PROPERTY_EDIT -> {
                if (resultCode == Activity.RESULT_OK){
                    val result = data?.getStringExtra("result")
                    findViewById<TextView>(R.id.vDesc).text = result
                    ssi.description = result
                }
            }
            RequestCode.TRIP_IMAGE_EDIT -> {
                if (resultCode == Activity.RESULT_OK){
                    val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer()).create()
                    // The editor returns the full list as JSON, which replaces the adapter's
                    // contents rather than merging with them.
                    tripPictureAdapter.set(gson.fromJson(data?.getStringExtra("result"), object: TypeToken<List<PictureEntity>>(){}.type))
                    // Keeps ssi in step with the grid so the menu result carries the edited
                    // pictures.
                    ssi.pictureUriList = tripPictureAdapter.pictureInfoList
                }
            }
        }
    }
}
