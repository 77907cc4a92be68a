/*
 * Shows a group's destinations as a vertical list of rows, each with a city name padded to the
 * longest name's length so the names line up, beside or above that city's description.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.android.travelorange.convertDpToPx
import com.android.travelorange.utils.AlignedTextUtils
import com.garbelor.guide.question.R

class GroupDetailDestinationNoticeLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    lateinit var groupId: String

    init {
        orientation = LinearLayout.VERTICAL
    }

    @SuppressLint("InflateParams")
    fun set(destList: List<DestinationEntity>) {
        // Clears earlier rows so repeated calls replace the list rather than append to it.
        removeAllViewsInLayout()

        // Length in characters of the longest city name; an empty list leaves it 0 and adds no
        // rows.
        var maxCityNameLength = 0
        destList.forEach {
            if (maxCityNameLength < it.city_name.length) {
                maxCityNameLength = it.city_name.length
            }
        }

        destList.indices.forEach { index ->
            val item = LayoutInflater.from(context).inflate(R.layout.group_detail_destination_notice_content, null)
            val name = item.findViewById<TextView>(R.id.vName)
            val desc = item.findViewById<TextView>(R.id.vDesc)

            name.text = AlignedTextUtils.justifyString(destList[index].city_name, maxCityNameLength)
            desc.text = destList[index].city_description
            // A 6 dp top padding spaces each row from the one above.
            item.setPadding(0, convertDpToPx(6f), 0, 0)

            addView(item)
        }
    }
}
