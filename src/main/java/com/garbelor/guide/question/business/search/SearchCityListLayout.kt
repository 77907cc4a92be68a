/*
 * Shows a city picker: a list with sticky headers holding history, hot and per-city rows, plus an
 * alphabet sidebar that jumps through the list. The layout owns the list view, the sidebar and one
 * SearchCityListAdapter. Callers pass data through set and the selection callback through
 * setListener, and both are forwarded to the adapter. The adapter flattens the input into Item
 * rows: history and hot are each a single row holding a whole list, shown as a three-column grid
 * through SpecialCityAdapter, and every other city gets its own row. Sidebar letters become char
 * codes that the adapter's SectionIndexer maps to row positions, and header ids use the same codes
 * so rows sharing a pinyin initial group under one header.
 */
package com.garbelor.guide.question.business.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.garbelor.guide.question.App
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.business.account.AlphabetSheetView
import com.garbelor.guide.question.db.CityInfo
import com.garbelor.guide.question.view.WrappableGridLayoutManager
import com.garbelor.guide.question.hideSoftKeyboard
import com.garbelor.guide.question.loge
import com.garbelor.guide.question.spWrite

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class SearchCityListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    private val vExpandableStickyList: StickyListHeadersListView
    private val vAlphabetSheet: AlphabetSheetView
    private val searchCityListAdapter = SearchCityListAdapter()

    init {
        LayoutInflater.from(context).inflate(R.layout.search_city_list_layout, this)
        vExpandableStickyList = findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList)
        vAlphabetSheet = findViewById<AlphabetSheetView>(R.id.vAlphabetSheet)

        vExpandableStickyList.adapter = searchCityListAdapter
        // Hides the keyboard on any touch of the list and returns false, so the list still
        // receives the event and scrolls as usual.
        vExpandableStickyList.setOnTouchListener { v, event ->
            hideSoftKeyboard(vExpandableStickyList)
            false
        }

        vAlphabetSheet.setOnTouchingLetterChangedListener(object : AlphabetSheetView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // Only the first character's code is used. For one-char strings such as "%" this
                // equals the string's hashCode, which is how the adapter encodes the history and
                // hot sections. For "B" the adapter returns the first city row whose uppercased
                // pinyin starts with B.
                val pos = searchCityListAdapter.getPositionForSection(s.first().toInt()
                )
                // -1 comes back when no row matches, for example "%" with no history or a letter
                // no city starts with, and the list then stays where it is.
                if (pos >= 0) {
                    vExpandableStickyList.setSelection(pos)
                }
            }
        })

        // "%" and "#" come first to match the history and hot rows, which set places above the
        // city rows.
        vAlphabetSheet.setIndexText(listOf("%", "#", "A", "B", "C", "D", "E", "F",
                "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
                "R", "S", "T", "U", "V", "W", "X", "Y", "Z"))
    }

    /**
     * Replaces all rows; the history and hot rows appear only when their lists are non-empty.
     */
    fun set(china: Boolean, cityInfoList: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
        searchCityListAdapter.set(china, cityInfoList, historyList, hotList)
    }

    /**
     * Content rows read this at click time, but history and hot grids keep the listener they
     * copied when their holder was built, so set it before those rows are first shown.
     */
    fun setListener(cb: OnCityOrScenicSpotInfoSelectedListener) {
        searchCityListAdapter.listenerCityOrScenicInfo = cb
    }

    /**
     * Grid of city cells used inside the history and hot rows; each cell reports its city to cb
     * when clicked.
     */
    class SpecialCityAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val cityItems= ArrayList<CityInfo>()
        var cb: OnCityOrScenicSpotInfoSelectedListener? = null

        /**
         * Copies the data, so later changes to the caller's list don't show until set is called
         * again.
         */
        fun set(data: List<CityInfo>) {
            cityItems.clear()
            cityItems.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_special_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(cityItems[position])
        }

        override fun getItemCount(): Int {
            return cityItems.size
        }

        /**
         * Inner so that the click handler reads the adapter's current cb instead of a copy.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vValue: TextView
            var city: CityInfo? = null

            init {
                vValue = itemView.findViewById<TextView>(R.id.vValue)
                // city is set by refresh during binding, which runs before the cell can be
                // clicked, so the non-null assertion holds for bound cells.
                vValue.setOnClickListener{ v ->
                    cb?.onCitySelected(v, city!!)
                }
            }

            fun refresh(poi: CityInfo) {
                city = poi
                vValue.text = city?.name
            }
        }
    }

    /**
     * Turns the history, hot and city lists into one row list for a StickyListHeadersListView and
     * answers the sidebar's section lookups.
     */
    class SearchCityListAdapter : BaseAdapter(), StickyListHeadersAdapter, SectionIndexer {

        /**
         * The same history and hot Item instances are reused across set calls and only their
         * content is replaced, so identity lookups such as indexOf and remove still find them.
         */
        private val history: Item
        private val hot: Item

        private val dataList: ArrayList<Item>
        var china = true
        var listenerCityOrScenicInfo: OnCityOrScenicSpotInfoSelectedListener? = null

        init {
            dataList = ArrayList()

            history = Item()
            history.type = Item.TYPE_HISTORY
            hot = Item()
            hot.type = Item.TYPE_HOT
        }

        /**
         * Row order is history, hot, then one TYPE_CONTENT row per city in input order. Headers
         * merge only over adjacent rows with equal ids, so cities sharing an initial group under
         * one header only if the input lists them together.
         */
        operator fun set(isChina: Boolean, list: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
            this.china = isChina
            dataList.clear()
            if (historyList.isNotEmpty()) {
                dataList.add(history)
                history.content = historyList
            }
            if (hotList.isNotEmpty()) {
                dataList.add(hot)
                hot.content = hotList
            }
            if (list.isNotEmpty()) {
                for (it in list) {
                    val item = Item()
                    item.type = Item.TYPE_CONTENT
                    item.content = it
                    dataList.add(item)
                }
            }
            notifyDataSetChanged()
        }

        /**
         * content holds a List<CityInfo> for history and hot rows and a single CityInfo for
         * content rows, and readers cast it according to type.
         */
        class Item {
            internal var type = TYPE_UNHANDLED
            internal var content: Any? = null

            companion object {

                /**
                 * Types run from 0 to 3, staying below the view type count of 4 as ListView
                 * requires.
                 */
                internal val TYPE_UNHANDLED = 0
                internal val TYPE_HISTORY = 1       // 可以删除
                internal val TYPE_HOT = TYPE_HISTORY + 1        // 不能删除
                internal val TYPE_CONTENT = TYPE_HOT + 1
            }
        }

        inner class HeaderViewHolder constructor(itemView: View) {
            private val vHeaderText: TextView
            private val vHeaderMenu: View
            lateinit var i: Item

            init {
                vHeaderText = itemView.findViewById<TextView>(R.id.vHeaderText)
                vHeaderMenu = itemView.findViewById<View>(R.id.vHeaderMenu)
                // Only the history header reacts. It clears the stored search history by writing
                // an empty string under a key built from the region flag and the user id, using
                // "%" when there is no current user, then drops the history row; for user 7 in
                // China mode the key is searchHistory[true]#7.
                vHeaderMenu.setOnClickListener{
                    if (i.type == Item.TYPE_HISTORY) {
                        val self = App.get().currentUser
                        val s: String = self?.userId?.toString() ?: "%"
                        spWrite("city", "searchHistory[$china]#$s", "")
                        dataList.remove(history)
                        history.content = null
                        this@SearchCityListAdapter.notifyDataSetChanged()
                    }
                }
            }

            /**
             * Text and menu are reset first because header views are recycled across row types.
             * Only history shows the menu, and content headers show the uppercased pinyin initial,
             * or stay blank when it is missing.
             */
            fun refresh(item: Item) {
                i = item

                vHeaderText.text = ""
                vHeaderMenu.visibility = View.INVISIBLE

                if (item.type == Item.TYPE_HISTORY) {
                    vHeaderText.text = "历史记录"
                    vHeaderMenu.visibility = View.VISIBLE
                } else if (item.type == Item.TYPE_HOT) {
                    vHeaderText.text = "热门选择"
                } else if (item.type == Item.TYPE_CONTENT) {
                    val city: CityInfo = item.content as CityInfo
                    val namePy = city.namePy
                    if (!namePy.isNullOrEmpty()) {
                        val c = namePy.first().toUpperCase()
                        vHeaderText.text = c.toString()
                    }
                }
            }
        }

        /**
         * Kept in the row view's tag; a click reports the city bound by the latest refresh.
         */
        inner class ContentViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vAreaName: TextView
            var city: CityInfo? = null

            init {
                vAreaName = itemView.findViewById<TextView>(R.id.vName)
                itemView.setOnClickListener{v ->
                    listenerCityOrScenicInfo?.onCitySelected(v, city!!)
                }
            }

            fun refresh(item: Item) {
                city = item.content as CityInfo
                vAreaName.text = "" + city?.name + "" + extractSubInfo()
            }

            /**
             * Appends the province name for cities whose type equals Candy.CHINA and the country
             * name otherwise, wrapped in parentheses, or nothing when that name is empty; a city
             * "X" in province "Y" shows as "X(Y)".
             */
            private fun extractSubInfo(): String {
                if (city == null)
                    return ""

                val chinaType = Candy.CHINA
                var subInfo: String? = if (chinaType == city?.type) city?.provinceName else city?.countryName
                subInfo = if (subInfo.isNullOrEmpty()) "" else "($subInfo)"

                return subInfo!!
            }
        }

        inner class SpecialViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val layCityOrScenicSpotContent: RecyclerView
            private val specialCityAdapter: SpecialCityAdapter
            private var cityList: List<CityInfo>? = null

            init {
                specialCityAdapter = SpecialCityAdapter()
                layCityOrScenicSpotContent = itemView.findViewById<RecyclerView>(R.id.layCityOrScenicSpotContent)
                // Lays the cities out in three columns.
                layCityOrScenicSpotContent.layoutManager = WrappableGridLayoutManager(layCityOrScenicSpotContent.context, 3)
                layCityOrScenicSpotContent.adapter = specialCityAdapter
                // Copies the adapter's listener as it is now, so a listener set later doesn't
                // reach this holder.
                specialCityAdapter.cb = listenerCityOrScenicInfo
            }

            fun refresh(item: Item) {
                // Unchecked cast; getView routes only history and hot rows here, and their content
                // is a list.
                cityList = item.content as List<CityInfo>
                specialCityAdapter.set(cityList!!)
            }
        }

        /**
         * Reuses the holder stored in convertView's tag, or else inflates a new header and stores
         * its holder there.
         */
        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            val headerViewHolder: HeaderViewHolder
            val result: View
            if (convertView == null) {
                result = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_header, parent, false)
                headerViewHolder = HeaderViewHolder(result)
                result.tag = headerViewHolder
            } else {
                result = convertView
                headerViewHolder = convertView.tag as HeaderViewHolder
            }

            headerViewHolder.refresh(dataList[position])

            return result
        }

        /**
         * Rows with equal ids share one sticky header. History uses the char code of "%", hot that
         * of "#", and cities the code of their pinyin's first char. A row matching none of these
         * is logged and gets -1.
         */
        override fun getHeaderId(position: Int): Long {
            val item = dataList[position]
            var value: Long = -1
            when {
                item.type == Item.TYPE_HISTORY -> value = "%".hashCode().toLong()
                item.type == Item.TYPE_HOT -> value = "#".hashCode().toLong()
                else -> {
                    if (item.type == Item.TYPE_CONTENT) {
                        val city: CityInfo = item.content as CityInfo
                        val namePy = city.namePy
                        if (!namePy.isNullOrEmpty()) {
                            return namePy.first().hashCode().toLong()
                        }
                    }
                    loge("getHeaderId unhandled position[" + position + "] " + item.content)
                }
            }
            return value
        }

        /**
         * Because the view type is chosen per row, ListView passes back only a convertView of the
         * same type, so the tag cast matches the holder built for it. Types other than history,
         * hot and content get null, and set adds no such rows.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            val itemViewType = getItemViewType(position)
            var result: View? = null
            if (convertView == null) {
                if (itemViewType == Item.TYPE_CONTENT) {
                    result = LayoutInflater.from(parent.context).inflate(R.layout.recycler_normal_list_content, parent, false)
                    val contentViewHolder = ContentViewHolder(result)
                    result.tag = contentViewHolder

                    contentViewHolder.refresh(dataList[position])
                } else if (itemViewType == Item.TYPE_HISTORY || itemViewType == Item.TYPE_HOT) {
                    result = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_special, parent, false)
                    val specialViewHolder = SpecialViewHolder(result)
                    result.tag = specialViewHolder

                    specialViewHolder.refresh(dataList[position])
                }
            } else {
                result = convertView

                if (itemViewType == Item.TYPE_CONTENT) {
                    val contentViewHolder = convertView.tag as ContentViewHolder

                    contentViewHolder.refresh(dataList[position])
                } else if (itemViewType == Item.TYPE_HISTORY || itemViewType == Item.TYPE_HOT) {
                    val specialViewHolder = convertView.tag as SpecialViewHolder

                    specialViewHolder.refresh(dataList[position])
                }
            }

            return result
        }

        // The section number is the index letter's char code; "%" and "#" stand for history and hot.
        override fun getPositionForSection(sectionNumber: Int): Int {
            // indexOf gives -1 when the row is absent, for example after the history header has
            // removed it.
            if (sectionNumber == "%".hashCode()) return dataList.indexOf(history)
            if (sectionNumber == "#".hashCode()) return dataList.indexOf(hot)

            // Linear scan over all rows, returning the first content row whose uppercased pinyin
            // initial has the requested code.
            val count = count
            for (index in 0 until count) {
                val item = dataList[index]
                if (item.type != Item.TYPE_CONTENT)
                    continue

                val city: CityInfo = item.content as CityInfo
                val namePy = city.namePy
                if (namePy.isNullOrEmpty())
                    continue

                val c = namePy.first().toUpperCase()
                if (c.toInt() == sectionNumber) return index
            }
            return -1
        }

        /**
         * Gives the same codes as getHeaderId for history and hot, and the code of the initial as
         * stored (not uppercased) for cities. It throws for any other row type or for a city
         * without pinyin.
         */
        override fun getSectionForPosition(position: Int): Int {
            val item = dataList[position]
            when {
                item.type == Item.TYPE_HISTORY -> return "%".hashCode()
                item.type == Item.TYPE_HOT -> return "#".hashCode()
                item.type == Item.TYPE_CONTENT -> {
                    val city: CityInfo = item.content as CityInfo
                    val namePy = city.namePy
                    if (!namePy.isNullOrEmpty()) {
                        return namePy.first().toInt()
                    }
                }
            }
            throw IllegalArgumentException("getSectionForPosition unhandled position[" + position + "] " + item.content)
        }

        /**
         * Empty, because the letters come from the sidebar's own index text and not from this
         * indexer.
         */
        override fun getSections(): Array<Any> {
            return arrayOf()
        }

        override fun getCount() = dataList.size

        override fun getItem(position: Int): Any = dataList[position]

        /**
         * Ids are positions, so the same id can point to a different row after set is called
         * again.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getItemViewType(position: Int) = dataList[position].type

        override fun getViewTypeCount() = 4

    }
}
