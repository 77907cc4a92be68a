/*
 * Flattens keyword results into one list of Item entries and shows each entry as a single name
 * line. set() rebuilds the whole list, so each search replaces the previous results. Each holder
 * remembers its bound Item and sends taps to the listener's city or scenic-spot method according
 * to the item's type.
 */
package com.android.travelorange.business.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.android.travelorange.Candy
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.R

/**
 * Keyword search results: cities first, then scenic spots. A tap hands the row to [listener].
 */
class SearchCityAndScenicSpotResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this is null, taps on rows do nothing.
     */
    var listener: OnCityOrScenicSpotInfoSelectedListener? = null
    private val dataList = mutableListOf<Item>()

    /**
     * Cities are added first and spots second. For a city, cityId is the city's own id; for a
     * spot, it is the spot's cityId. Two empty lists leave an empty list.
     */
    fun set(cityList: List<CityInfo>, scenicSpotList: List<ScenicSpotInfo>) {
        dataList.clear()
        cityList.forEach { city -> dataList.add(Item().apply { type = Item.TYPE_CITY; cityId = city.id; content = city }) }
        scenicSpotList.forEach { spot -> dataList.add(Item().apply { type = Item.TYPE_SCENIC_SPOT; cityId = spot.cityId; content2 = spot; desc = spot.description }) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = dataList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_normal_list_content, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).refresh(dataList[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val vName: TextView = itemView.findViewById(R.id.vName)
        private lateinit var item: Item

        init {
            itemView.setOnClickListener {
                // The !! holds because set() fills content for city items and content2 for
                // scenic-spot items.
                if (item.type == Item.TYPE_CITY) listener?.onCitySelected(it, item.content!!)
                else listener?.onScenicSpotSelected(it, item.content2!!)
            }
        }

        fun refresh(i: Item) {
            item = i
            vName.text = if (i.type == Item.TYPE_CITY) {
                val city = i.content!!
                // Domestic cities (type equal to Candy.CHINA) show their province and other cities
                // show their country. For example, name A with province B is shown as "A(B)", and
                // an empty or null subtitle leaves just "A".
                val sub = if (Candy.CHINA == city.type) city.provinceName else city.countryName
                "${city.name}${if (sub.isNullOrEmpty()) "" else "($sub)"}"
            } else {
                val spot = i.content2!!
                "${spot.sightsName()}${if (spot.cityName.isNullOrEmpty()) "" else "(${spot.cityName})"}"
            }
        }
    }

    /**
     * A picked city (content) or scenic spot (content2), as the pickers return it in JSON.
     */
    class Item {
        companion object {
            /**
             * The two type codes are compared with == in the click handler and in refresh.
             */
            val TYPE_CITY = 1
            val TYPE_SCENIC_SPOT = 2
        }

        var type = 0
        var cityId: Long = 0
        var content: CityInfo? = null
        var content2: ScenicSpotInfo? = null
        /**
         * Only scenic-spot items get a description; for city items it stays null.
         */
        var desc: String? = null
    }
}
