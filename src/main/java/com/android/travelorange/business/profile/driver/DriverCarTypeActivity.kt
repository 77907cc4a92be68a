/*
 * Shows a list of car types fetched from the server and returns the tapped one's id to the caller.
 * onCreate first builds the RecyclerView and stores its adapter in driverVehicleModeAdapter, then
 * wires pull-to-refresh, then fires the first request. Both the initial load and every
 * pull-to-refresh run requestQueryCertificateCarType, whose success replaces the whole adapter
 * list. Tapping a row sets the result key "carType" to that row's id as a string and finishes the
 * activity.
 */
package com.android.travelorange.business.profile.driver

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.zeroTrim
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CertificateCarInfo
import com.android.travelorange.utils.PtrHeaderHelper
import com.android.travelorange.view.SpaceItemDecoration
import com.garbelor.guide.question.R
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class DriverCarTypeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.driver_car_type_activity)

        findViewById<RecyclerView>(R.id.vRecycler).apply {
            itemAnimator = FadeInAnimator()
            addItemDecoration(SpaceItemDecoration(context)
                    .setSpace(15f)
                    .setEdgeSpace(15f)
                    .setSpaceColor(compatGetColor(R.color.background_gray)))

            layoutManager = LinearLayoutManager(context)

            // Must be assigned before any request is fired, because onSuccess calls set on this
            // lateinit field and would throw if it were still unset.
            driverVehicleModeAdapter = DriverVehicleModeAdapter()
            adapter = driverVehicleModeAdapter
        }

        findViewById<PtrFrameLayout>(R.id.layRefresh).apply {
            PtrHeaderHelper.initDefault(context, this)

            setPtrHandler(object : PtrHandler {
                override fun onRefreshBegin(frame: PtrFrameLayout?) {
                    requestQueryCertificateCarType()
                }

                override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                    // The pull check is run against the RecyclerView found by id, not the content
                    // view passed in, so a refresh starts only when PtrDefaultHandler judges that
                    // list can be pulled down.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, this@DriverCarTypeActivity.findViewById<RecyclerView>(R.id.vRecycler), header)
                }
            })
        }

        // Runs after the adapter is assigned above, so the first response always has an adapter to
        // fill.
        requestQueryCertificateCarType()
    }

    private fun requestQueryCertificateCarType() {
        // The same request serves the first load and each pull-to-refresh; attach(this) ties it to
        // this activity, and the ReqUi options are given the list view.
        requester()
                .queryCertificateCarType()
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<CertificateCarInfo>, List<CertificateCarInfo>>() {
                    override fun onSuccess(any: List<CertificateCarInfo>) {
                        // Replaces the current rows rather than appending, so repeated refreshes
                        // never duplicate entries.
                        driverVehicleModeAdapter.set(any)
                    }
                }.ui(ReqUi().toast2().fadeIn(findViewById<RecyclerView>(R.id.vRecycler))))
    }

    private lateinit var driverVehicleModeAdapter: DriverVehicleModeAdapter
    /**
     * 车辆类型 adapter
     */
    inner class DriverVehicleModeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val dataList = ArrayList<CertificateCarInfo>()

        /**
         * Clears, copies and then redraws everything; calling it with no argument empties the
         * list.
         */
        fun set(sourceList: List<CertificateCarInfo> = ArrayList()) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.driver_car_type_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever creates this inner ViewHolder
            // type.
            val viewHolder = holder as ViewHolder
            viewHolder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val vTitle: TextView = itemView.findViewById(R.id.vTitle)
            val vSubtitle: TextView = itemView.findViewById(R.id.vSubtitle)
            val vDesc: TextView = itemView.findViewById(R.id.vDesc)

            var pos = -1
            lateinit var ci : CertificateCarInfo

            /**
             * One click listener per holder is set here; it reads ci at click time, so it always
             * uses the item most recently bound by refresh.
             */
            init {
                itemView.setOnClickListener {
                    // ci is set in refresh, which runs on bind before the row is shown, so it is
                    // initialized by the time a click can happen.
                    setResultAndFinish(arrayOf("carType"), arrayOf(ci.id.toString()))
                }
            }

            fun refresh(certificateCarInfo: CertificateCarInfo, position: Int) {
                ci = certificateCarInfo
                pos = position

                vTitle.text = ci.name
                vSubtitle.text = ci.desc
                // Builds the price line as "￥" + min + "-" + max + "/天", with each bound passed
                // through zeroTrim before joining.
                vDesc.text = "￥" + ci.minServer.zeroTrim() + "-" + ci.maxServer.zeroTrim() + "/天"
            }
        }
    }
}
