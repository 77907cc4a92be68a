/*
 * Shows where the members of one group are, either as map markers or as a list, and switches
 * between the two from a title menu item. The chosen mode is remembered per operating user in
 * shared preferences. On create it wires the list, prepares the map, asks for coarse location to
 * start a location manager, and starts a repeating poll. Each poll zips two position queries for
 * the group, merges their results, and hands the same merged list to the adapter and to the marker
 * builder. The map view's lifecycle calls are forwarded from the activity's own callbacks.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.LatLngBounds
import com.amap.api.maps2d.model.MarkerOptions
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.PositionInfo
import com.android.travelorange.asImageInto
import com.android.travelorange.asyncInterval
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.isEmpty
import com.android.travelorange.requestPermissions
import com.android.travelorange.spReadInt
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.utils.GlideOptions
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.group_map_member_position_activity.*

class GroupMapMemberPositionActivity : BaseActivity(), AMapLocationListener {

    private val MODE_MAP = "mapMode"
    private val MODE_LIST = "listMode"
    // Holds MODE_MAP or MODE_LIST; the menu click handler flips it and writes it back under the
    // same preference key it was read from.
    private lateinit var currentMode: String
    // Its text always names the mode a click will switch to, not the mode currently shown.
    private lateinit var vMenu:TextView

    private lateinit var groupId: String

    private var aMapLocationManager: AMapLocationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_map_member_position_activity)
        // Every position query below uses this id, so the launching intent has to carry it.
        groupId = intent.getStringExtra("groupId")

        // The key embeds the operating uid, so each user keeps a separate mode; MODE_MAP is passed
        // as the default argument.
        currentMode = spReadString(this@GroupMapMemberPositionActivity, "app", "groupMapMemberPage#${Candy.obtainOperateUid()}", MODE_MAP)
        if (currentMode == MODE_MAP) {
            vMenu = layTitle!!.addTextMenu("列表模式")
        } else if (currentMode == MODE_LIST) {
            vMenu = layTitle!!.addTextMenu("地图模式")
        }

        // Each branch toggles the recycler and the map together so only one of them is visible,
        // then persists the new mode at once.
        vMenu.setOnClickListener {
            if (currentMode == MODE_MAP) {
                currentMode = MODE_LIST
                vRecycler.visibility = View.VISIBLE
                vMapView.visibility = View.GONE
                vMenu.text = "地图模式"
                spWrite(this@GroupMapMemberPositionActivity, "app", "groupMapMemberPage#${Candy.obtainOperateUid()}", currentMode)
            } else if (currentMode == MODE_LIST) {
                currentMode = MODE_MAP
                vRecycler.visibility = View.GONE
                vMapView.visibility = View.VISIBLE
                vMenu.text = "列表模式"
                spWrite(this@GroupMapMemberPositionActivity, "app", "groupMapMemberPage#${Candy.obtainOperateUid()}", currentMode)
            }
        }
        vRecycler.apply {
            itemAnimator = FadeInAnimator()
            addItemDecoration(SpaceItemDecoration(context)
                    .setSpace(0.5f)
                    .setSpaceColor(compatGetColor(vRecycler, R.color.divide_line)))
            layoutManager = LinearLayoutManager(context)
            memberAdapter = MemberAdapter()
            adapter = memberAdapter
        }

        // vMapView.onCreate must receive the saved state before its map is used; onResume,
        // onPause, onDestroy and onSaveInstanceState below forward to it for the same reason.
        MapsInitializer.loadWorldGridMap(true)
        vMapView.onCreate(savedInstanceState)
        val aMap = vMapView.map
        // 设置地图模式为普通模式
        aMap.mapType = AMap.MAP_TYPE_NORMAL
        // 设置地图的实时路况是否开启,这里是关闭状态
        aMap.isTrafficEnabled = false


        // 地理定位授权
        requestPermissions(this@GroupMapMemberPositionActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)) { it ->
            if (it && aMapLocationManager == null) {
                // The null check above keeps a repeated grant callback from creating and
                // registering a second manager.
                aMapLocationManager = AMapLocationManager.newInstance().also {
                    it.registerCallback(this@GroupMapMemberPositionActivity)
                    it.resetLocationClientOption(true, true, 2000)
                    it.startLocation()
                }
            }
        }

        // Polling starts regardless of the permission result.
        autoNotifyPosition()
    }

    // Left empty because the own position is read from AMapLocationManager.lastLatLng() each time
    // the markers are rebuilt, not tracked here.
    override fun onLocationChanged(aMapLocation: AMapLocation) {}

    override fun onResume() {
        super.onResume()
        vMapView.onResume()

    }

    override fun onPause() {
        super.onPause()
        vMapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        vMapView.onDestroy()
        // Unregisters this activity before stopping and releasing; if permission was never granted
        // there is no manager and nothing runs.
        aMapLocationManager?.apply {
            unregisterCallback(this@GroupMapMemberPositionActivity)
            stopLocationAndRelease()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        vMapView.onSaveInstanceState(outState)
    }

    private lateinit var memberAdapter: MemberAdapter
    private fun requestQueryPositionList() {
        // zip waits for both queries and pairs their results; the BiFunction does its work as a
        // side effect and returns an empty string only because zip needs a value. Both subscribe
        // handlers are empty, so a failed request leaves the last shown list and markers in place
        // until the next poll.
        Observable.zip<PositionInfo, PositionInfo, String>(
                requester(this@GroupMapMemberPositionActivity).queryPositionList(groupId, 1).requestSchedulers().attach(this),
                requester(this@GroupMapMemberPositionActivity).queryPositionList(groupId, 2).requestSchedulers().attach(this),
                BiFunction { objPositionList1, objPositionList2 ->

                    if (Candy.assertRespCode(objPositionList1) && Candy.assertRespCode(objPositionList2)) {
                        // Nothing is updated unless both responses pass assertRespCode; one
                        // rejected response drops the whole round.
                        val fullList = ArrayList<PositionInfo>()
                        fullList.addAll(objPositionList1.extraReal() as List<PositionInfo>)
                        fullList.addAll(objPositionList2.extraReal() as List<PositionInfo>)

                        // The list and the map get the same merged list, so rows and markers
                        // always come from the same round.
                        memberAdapter.set(fullList)
                        setMapMarker(fullList)
                    }
                    ""
                }).subscribe({}, {})
    }


    private fun setMapMarker(sourceList: List<PositionInfo> = arrayListOf()) {
        // Clearing first removes every marker from the previous poll, including the own-position
        // one, since all are rebuilt each time.
        vMapView.map.clear()
        // 构建 LatLngBounds
        val builder = LatLngBounds.Builder()
        // 对方的位置
        sourceList.filter { !it.position.isNullOrEmpty() && it.status == 1 }.forEach {
            // The position field is a JSON array read as latitude then longitude, so "[30.5,
            // 114.3]" gives LatLng(30.5, 114.3). Only members with status 1, the value the list
            // labels online, reach this point.
            val otherPeoplePosition = fromJson<List<Double>>(this, it.position!!, object : TypeToken<List<Double>>() {}.type).let {
                val lat: Double = it[0]
                val lon: Double = it[1]
                LatLng(lat, lon)
            }
            if (otherPeoplePosition.isEmpty().not()) {
                // 添加对方的位置
                vMapView.map.addMarker(MarkerOptions().position(otherPeoplePosition)
                        .title(it.nickName)
                        .icon(BitmapDescriptorFactory.defaultMarker(210f))
                        .draggable(false))
                // Each drawn point also goes into the bounds so the camera can frame all of them.
                builder.include(otherPeoplePosition)

            }
        }

        // 自己的位置
        AMapLocationManager.lastLatLng().also {
            // The own marker is anchored at its center and uses the red hue, unlike the hue 210
            // member markers.
            if (it.isEmpty().not()) {
                vMapView.map.addMarker(MarkerOptions().anchor(0.5f, 0.5f).position(it)
                        .title("我的位置")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .draggable(false)
                ).setRotateAngle(.5f)
                builder.include(it)
            }
        }

        // Fits the camera to every included point, with 12 passed as the padding argument.
        vMapView.map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(builder.build(), 12)
        )
    }

    private fun autoNotifyPosition() {
        // The interval comes from the "location" preferences with 20 as the default argument, and
        // is passed to asyncInterval after 1; each tick calls requestQueryPositionList.
        val pullIntervalTime = spReadInt(this@GroupMapMemberPositionActivity, "location", "constPullIntervalTime", 20).toLong()
        asyncInterval(1, pullIntervalTime, Runnable {
            requestQueryPositionList()
        })
    }

    // Keeps its own copy of the rows; set replaces that copy wholesale and calls
    // notifyDataSetChanged, so every row is rebound on each poll.
    class MemberAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val dataList = ArrayList<PositionInfo>()
        fun set(sourceList: List<PositionInfo> = arrayListOf()) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_map_member_position_list_content, parent, false))
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val vDisplayName: TextView = itemView.findViewById(R.id.vDisplayName)
            var vAvatar: ImageView = itemView.findViewById(R.id.vAvatar)
            var vState: TextView= itemView.findViewById(R.id.vState)
            var pos: Int = -1
            lateinit var positionInfo: PositionInfo

            fun refresh(positionInfo: PositionInfo, position: Int) {
                this.positionInfo = positionInfo
                pos = position

                vDisplayName.text = positionInfo.nickName
                // Status 1 shows the online label and any other value the offline one, matching
                // the filter used for map markers.
                vState.text = if (positionInfo.status == 1) "在线" else "离线"

                // Loads the member icon as a circle into the avatar view, passing the gray oval
                // drawable resource along.
                asImageInto(positionInfo.icon, vAvatar, GlideOptions.Circle, R.drawable.b_gray_e3e3e3_oval)
            }
        }
    }
}
