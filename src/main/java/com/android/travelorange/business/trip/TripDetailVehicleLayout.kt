/*
 * Fills an inflated vehicle row from one VehicleEntity. The title shows the start time when one is
 * set. The route line puts a vehicle icon between the start and end places, and a remark line
 * appears only when there is a description. The constructor inflates the layout first, so set can
 * look up its child views; set may be called again to rebind.
 */
package com.android.travelorange.business.trip

import android.content.Context
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.secondsDayTimeInfo
import com.garbelor.guide.question.R

class TripDetailVehicleLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    init {
        // The layout is inflated into this LinearLayout, so the findViewById calls in set search
        // the children added here.
        LayoutInflater.from(context).inflate(R.layout.trip_detail_vehicle, this)
    }

    fun set(vi: VehicleEntity) {
        // A startTime of 0 means unset and gives an empty suffix; any other value is formatted
        // with the pattern HH:mm and wrapped in parentheses.
        val time = {
            vi.takeIf { it.startTime != 0L }?.run { "(${secondsDayTimeInfo(startTime, "HH:mm")})" } ?: ""
        }

        findViewById<TextView>(R.id.vVehicleTitle).text = "交通安排${time()}"

        // An empty location falls back to a fixed label, so the route line always has text on both
        // sides of the icon.
        val startPlace = vi.takeIf { it.startLocation.isNotEmpty() }?.run {
            startLocation
        } ?: "未填写出发地"

        val endPlace = vi.takeIf { it.endLocation.isNotEmpty() }?.run {
            endLocation
        } ?: "未填写目的地"

        val vehicles = "[vehicles]"

        val vehicle = "$startPlace $vehicles $endPlace"
        val ss = SpannableString(vehicle)

        // Ids 1 to 4 each map to their own icon; any other id, including 0, gets the unhandled
        // icon.
        val resId = when (vi.vehicleId) {
            1L -> R.mipmap.trip_detail_vehicle_plane
            2L -> R.mipmap.trip_detail_vehicle_car
            3L -> R.mipmap.trip_detail_vehicle_ship
            4L -> R.mipmap.trip_detail_vehicle_train
            else -> R.mipmap.trip_detail_vehicle_unhandled
        }
        val drawable = compatGetDrawable(resId, 0.8f)
        // Replace the placeholder text with the vehicle icon
        val start = vehicle.split(vehicles)[0].length
        // For example, "A [vehicles] B" gives start 2 and end 12, so the span covers exactly the
        // placeholder's 10 characters.
        val end = start + vehicles.length
        ss.setSpan(ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), start, end, SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.vVehicleInfo).text = ss

        findViewById<TextView>(R.id.vVehicleRemark).text = "(备注：${vi.desc})"
        // The remark text is always set, but the view is hidden when desc is empty.
        findViewById<TextView>(R.id.vVehicleRemark).visibility = if (vi.desc.isEmpty()) View.GONE else View.VISIBLE
    }
}
