/*
 * A RecyclerView that builds its own adapter from a fixed list and lays it out as a four-column
 * grid. The selection is stored on the VehicleInfo items: select() marks one id and redraws every
 * item. Each tap selects its item and then calls both listener methods, first with the VehicleInfo
 * and position and then with a VehicleEntity that carries the id and type.
 */
package com.android.travelorange.business.trip

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.travelorange.api.resp.VehicleInfo
import com.garbelor.guide.question.R

/**
 * The four vehicle types (ids 1 to 4, as TripDetailVehicleLayout shows them) in one row; tapping
 * one selects it and tells the listener.
 */
class TripCreateBasicVehicleSelectLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface OnVehicleSelectedListener {
        /**
         * Both methods have empty default bodies, so an implementer can override just one of them.
         */
        fun onVehicleSelected(view: View, vehicleInfo: VehicleInfo, position: Int) {}
        fun onSelected(item: VehicleEntity) {}
    }

    private var listener: OnVehicleSelectedListener? = null
    val vehicleAdapter = VehicleAdapter()

    init {
        // Four columns match the four entries, so they fit in one row.
        layoutManager = GridLayoutManager(context, 4)
        adapter = vehicleAdapter
    }

    fun setListener(l: OnVehicleSelectedListener) {
        listener = l
    }

    inner class VehicleAdapter : RecyclerView.Adapter<ViewHolder>() {
        val dataList = listOf(
                "飞机" to R.mipmap.trip_detail_vehicle_plane,
                "汽车" to R.mipmap.trip_detail_vehicle_car,
                "轮船" to R.mipmap.trip_detail_vehicle_ship,
                "火车" to R.mipmap.trip_detail_vehicle_train
        ).mapIndexed { i, p ->
            VehicleInfo().apply {
                // id and type are the index plus one. For example, the plane at index 0 gets id 1
                // and type 1, and the train gets id 4 and type 4.
                id = i + 1L
                type = i + 1
                vehicleName = p.first
                vehicleLocalIcon = p.second
            }
        }

        fun select(id: Long) {
            // Only the item whose id matches is selected; an unknown id clears every selection.
            dataList.forEach { it.isSelected = it.id == id }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                object : ViewHolder(TextView(parent.context).apply { gravity = Gravity.CENTER }) {}

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val info = dataList[position]
            (holder.itemView as TextView).apply {
                text = info.vehicleName
                setCompoundDrawablesWithIntrinsicBounds(0, info.vehicleLocalIcon!!, 0, 0)
                isSelected = info.isSelected
                // Items that are not selected are drawn at 40% opacity.
                alpha = if (info.isSelected) 1f else 0.4f
                // The click listener is set on every bind because it captures this item and
                // position.
                setOnClickListener {
                    select(info.id)
                    listener?.onVehicleSelected(it, info, position)
                    listener?.onSelected(VehicleEntity().apply {
                        vehicleId = info.id
                        vehicleType = info.type
                    })
                }
            }
        }
    }
}
