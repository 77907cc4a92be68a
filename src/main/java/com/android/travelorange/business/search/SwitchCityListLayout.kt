/*
 * Shows a city picker: a sticky-header list whose rows are a current-location grid, a
 * search-history grid, a hot-city grid and then one row per city, beside an alphabet bar that
 * jumps the list to a section. The outer layout inflates both views and connects the bar to
 * SearchCityListAdapter through character codes. It also forwards set and setListener to that
 * adapter. The adapter keeps a flat dataList of Item wrappers, and each Item's type selects both
 * the row holder and the header drawn for it. Grid rows host a SpecialCityAdapter inside a
 * four-column RecyclerView, and taps in both row kinds are reported through
 * OnCityOrScenicSpotInfoSelectedListener.
 */
package com.android.travelorange.business.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SectionIndexer
import android.widget.TextView

import com.android.travelorange.AMapLocationManager
import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.business.account.AlphabetSheetView
import com.android.travelorange.convertDpToPx
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.logd
import com.android.travelorange.loge
import com.android.travelorange.spWrite
import com.android.travelorange.view.WrappableGridLayoutManager
import com.garbelor.guide.question.R

import java.util.Arrays

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/**
 * The adapter starts empty, so the list shows no rows until set is called.
 */
class SwitchCityListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {

     /**
      * Receives clicks on the refresh icon, which only the current-location row shows; while null,
      * those clicks do nothing.
      */
     var locationListener: OnClickListener? = null
    /**
     * One adapter instance serves both the list and the alphabet bar callback, so section lookups
     * always read the rows currently shown.
     */
    private val searchCityListAdapter = SearchCityListAdapter()

    private val vExpandableStickyList: StickyListHeadersListView
    private val vAlphabetSheet: AlphabetSheetView

    init {
        LayoutInflater.from(context).inflate(R.layout.search_city_list_layout, this)
        vExpandableStickyList = findViewById(R.id.vExpandableStickyList)
        vAlphabetSheet = findViewById(R.id.vAlphabetSheet)

        vExpandableStickyList.apply {
            adapter = searchCityListAdapter
            // Hides the soft keyboard whenever the list is touched; returning false leaves the
            // event unconsumed, so scrolling and row clicks still work.
            setOnTouchListener { _, _ ->
                hideSoftKeyboard(this)
                false
            }
        }

        vAlphabetSheet.apply {
            this.setOnTouchingLetterChangedListener(object : AlphabetSheetView.OnTouchingLetterChangedListener {
                override fun onTouchingLetterChanged(s: String) {
                    // The touched letter becomes its character code, which matches the section
                    // numbers the adapter builds from one-character strings. A one-character
                    // String's hashCode equals that character's code, so touching "%" sends 37,
                    // the same value as "%".hashCode(). Touching "B" sends 66, which is matched
                    // against upper-cased namePy initials.
                    val pos = searchCityListAdapter.getPositionForSection(s.first().toInt())
                    // -1 means no row has that section, for example a letter with no cities, so
                    // the list stays where it is.
                    if (pos >= 0) {
                        vExpandableStickyList.setSelection(pos)
                    }
                }
            })

            // The bar offers history (%), hot (#) and A to Z; the location section "&" has no
            // entry here, so that row is reached by scrolling only.
            setIndexText(Arrays.asList("%", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"))
        }
    }

    /**
     * Rebuilds all rows. The location row is built from a single CityInfo named after
     * AMapLocationManager.lastCity(), and the adapter skips it when that name is empty.
     */
    fun set(cityInfoList: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
        searchCityListAdapter.set(listOf(CityInfo().apply { name = AMapLocationManager.lastCity() }), cityInfoList, historyList, hotList)
    }

    /**
     * City rows read this listener at click time, but each grid row copies it when its holder is
     * first created. Call this before the list builds its first grid row if grid taps must reach
     * cb.
     */
    fun setListener(cb: OnCityOrScenicSpotInfoSelectedListener) {
        searchCityListAdapter.listenerCityOrScenicInfo = cb
    }

    /**
     * Wraps one list row: type picks the layout, header and section, and content holds the data
     * for that type. The five type values 0 to 4 are what getViewTypeCount's 5 relies on.
     */
    class Item {
        companion object {
            /**
             * 未处理的数据类型
             */
            internal val TYPE_UNHANDLED = 0
            /**
             * 历史记录
             */
            internal val TYPE_HISTORY = 1

            /**
             * 热门选择
             */
            internal val TYPE_HOT = 2

            /**
             * 常规内容
             */
            internal val TYPE_CONTENT = TYPE_HOT + 1

            /**
             * 当前位置
             */
            internal val TYPE_LOCATION = TYPE_CONTENT + 1
        }

        internal var type: Int = TYPE_UNHANDLED
        /**
         * Holds a single CityInfo for TYPE_CONTENT rows and a List<CityInfo> for location, history
         * and hot rows. It is null until set fills it, and clearing history sets it back to null.
         */
        internal var content: Any? = null
    }

    inner class SearchCityListAdapter : BaseAdapter(), StickyListHeadersAdapter, SectionIndexer {
        /**
         * Holder for one city row. It is stored in the row view's tag so getView can reuse it when
         * the list recycles that view.
         */
        inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var city: CityInfo? = null
            private val vAreaName: TextView = itemView.findViewById(R.id.vName)

            init {
                itemView.setOnClickListener {
                    // getView assigns city through refresh before it returns the view, so the
                    // non-null assertion holds for any row that was shown.
                    this@SearchCityListAdapter.listenerCityOrScenicInfo?.onCitySelected(it, this@ContentViewHolder.city!!)

                }
            }

            fun refresh(item: Item) {
                city = item.content as CityInfo

                // The row text is the name followed by a bracketed region. For example, name N
                // with provinceName P on a Candy.CHINA city gives "N(P)", while an empty or null
                // region gives just "N".
                vAreaName.text = StringBuilder().append(city!!.name).append(extractSubInfo()).toString()
            }

            private fun extractSubInfo(): String {
                return if (null == city) ""
                else {
                    // Cities whose type equals Candy.CHINA show their province; all others show
                    // their country.
                    val subInfo = if (Candy.CHINA == city!!.type) city!!.provinceName else city!!.countryName
                    if (null == subInfo || subInfo.isEmpty()) "" else "($subInfo)"
                }
            }
        }

        /**
         * Holder for location, history and hot rows, each a titled grid of city names; one holder
         * is created per new view of these three row types.
         */
        inner class SpecialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vLocationRefresh: ImageView
            private val vLine: View
            private val vSpacing: View
            private val layCityOrScenicSpotContent: RecyclerView
            private var cityList: List<CityInfo>? = null
            private val specialCityAdapter: SpecialCityAdapter = SpecialCityAdapter()

            init {
                vLocationRefresh = itemView.findViewById(R.id.vLocationRefresh)
                vLine = itemView.findViewById(R.id.vLine)
                vSpacing = itemView.findViewById(R.id.vSpacing)
                layCityOrScenicSpotContent = itemView.findViewById(R.id.layCityOrScenicSpotContent)

                layCityOrScenicSpotContent.apply {
                    // Four city names per grid line.
                    layoutManager = WrappableGridLayoutManager(context, 4)
                    adapter = specialCityAdapter
                }
                // Copied once here, so later changes to listenerCityOrScenicInfo do not reach this
                // grid.
                specialCityAdapter.cb = listenerCityOrScenicInfo

                vLocationRefresh.setOnClickListener { locationListener?.onClick(it) }
            }

            fun refresh(item: Item) {
                // Unchecked cast; set stores only List<CityInfo> as the content of these three
                // Item types.
                this.cityList = item.content as List<CityInfo>
                specialCityAdapter.set(cityList!!)

                // Only the location row shows the refresh icon and divider; history and hot rows
                // show a spacer instead.
                if (item.type == Item.TYPE_LOCATION) {

                    vLocationRefresh.visibility = View.VISIBLE
                    vLine.visibility = View.VISIBLE
                    vSpacing.visibility = View.GONE
                } else {
                    vLocationRefresh.visibility = View.GONE
                    vLine.visibility = View.GONE
                    vSpacing.visibility = View.VISIBLE
                }
            }
        }

        var listenerCityOrScenicInfo: OnCityOrScenicSpotInfoSelectedListener? = null
        /**
         * Set only to true, inside set. It becomes part of the preference key when history is
         * cleared, giving "searchHistory[true]#" followed by the user id.
         */
        var china: Boolean = true
        /**
         * Rows in display order: location, history and hot (each only when present), then one
         * TYPE_CONTENT Item per city in input order.
         */
        val dataList: ArrayList<Item> = ArrayList()

        /**
         * These three Items are reused across every set call. indexOf and remove find them by
         * identity, which is how the alphabet bar and the history clear button locate their rows.
         */
        private val location: Item = Item()
        val history: Item = Item()
        private val hot: Item = Item()

        init {
            location.type = Item.TYPE_LOCATION
            history.type = Item.TYPE_HISTORY
            hot.type = Item.TYPE_HOT
        }

        /**
         * Clears and refills dataList, then notifies the list. Cities are appended in the given
         * order. Sticky headers group adjacent rows with equal header ids, so cities sharing an
         * initial must arrive next to each other for that letter to get a single header.
         */
        fun set(locationList: List<CityInfo>, list: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
            china = true
            dataList.clear()

            // The location row needs a first entry with a non-empty name; the outer set always
            // passes exactly one entry.
            if (locationList.isNotEmpty() && locationList.first().name!!.isNotEmpty()) {
                dataList.add(location)
                location.content = locationList
            }

            if (historyList.isNotEmpty()) {
                dataList.add(history)
                history.content = historyList
            }

            if (hotList.isNotEmpty()) {
                dataList.add(hot)
                hot.content = hotList
            }

            if (list.isNotEmpty()) {
                list.forEach {
                    // Each city gets a fresh Item; only the three special Items are reused.
                    dataList.add(Item().apply {
                        type = Item.TYPE_CONTENT
                        content = it
                    })
                }
            }

            notifyDataSetChanged()
        }

        /**
         * Draws the section header above a group of rows and handles the history header's clear
         * button.
         */
        inner class HeaderViewHolder(itemView: View) {
            private val vDecoration: ImageView = itemView.findViewById(R.id.vDecoration)
            private val layContainer: View = itemView.findViewById(R.id.layContainer)
            private val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)
            private val vHeaderMenu: View = itemView.findViewById(R.id.vHeaderMenu)

            /**
             * Item last drawn by this header. refresh sets it, and getHeaderView always calls
             * refresh before returning the view, so the click handler can read it.
             */
            lateinit var i: Item

            init {
                vHeaderMenu.setOnClickListener {
                    // Only the history header shows its menu, and only it acts on a click.
                    if (i.type == Item.TYPE_HISTORY) {
                        val user = App.get().currentUser
                        // With no signed-in user, the key uses "%" in place of the id.
                        val userId = user?.userId ?: "%"
                        // Calls spWrite with an empty value for this user's history key, then
                        // drops the row locally so the list updates without reloading data.
                        spWrite(this, "city", "searchHistory[$china]#$userId", "")

                        // Removing by identity takes out the shared history Item; the next set
                        // adds it back if historyList is non-empty.
                        dataList.remove(history)
                        history.content = null


                        notifyDataSetChanged()
                    }
                }
            }

            fun refresh(item: Item) {
                i = item

                // History, hot and location headers are 42dp tall with a decoration icon on white;
                // letter headers are 20dp with no icon and a different background colour.
                if (item.type == Item.TYPE_HISTORY) {
                    vHeaderText.text = "历史记录"
                    vDecoration.visibility = View.VISIBLE
                    vDecoration.setImageResource(R.mipmap.search_city_decoration)
                    vHeaderMenu.visibility = View.VISIBLE

                    layContainer.apply {
                        minimumHeight = this@HeaderViewHolder.convertDpToPx(42f)
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }
                } else if (item.type == Item.TYPE_HOT) {
                    vHeaderText.text = "热门选择"
                    vDecoration.setImageResource(R.mipmap.search_city_decoration)
                    vDecoration.visibility = View.VISIBLE
                    vHeaderMenu.visibility = View.INVISIBLE

                    layContainer.apply {
                        minimumHeight = this@HeaderViewHolder.convertDpToPx(42f)
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }
                } else if (item.type == Item.TYPE_CONTENT) {
                    vHeaderText.text = ""
                    vDecoration.visibility = View.GONE
                    vHeaderMenu.visibility = View.INVISIBLE

                    layContainer.apply {
                        minimumHeight = this@HeaderViewHolder.convertDpToPx(20f)
                        setBackgroundColor(0xFFF8F8FA.toInt())
                    }

                    // Letter headers show the upper-cased first character of namePy, so a namePy
                    // starting with 'b' shows "B". A null or empty namePy leaves the text blank.
                    val cityInfo = item.content as CityInfo
                    val namePy = cityInfo.namePy
                    if (namePy != null && namePy.isNotEmpty()) {
                        vHeaderText.text = namePy[0].toUpperCase().toString()
                    }
                } else if (item.type == Item.TYPE_LOCATION) {
                    vHeaderText.text = "当前定位"
                    vDecoration.visibility = View.VISIBLE
                    vDecoration.setImageResource(R.mipmap.switch_city_location)
                    vHeaderMenu.visibility = View.INVISIBLE

                    layContainer.apply {
                        minimumHeight = this@HeaderViewHolder.convertDpToPx(42f)
                        setBackgroundColor(0xFFFFFFFF.toInt())
                    }
                }
            }
        }

        /**
         * Reuses the holder kept in the view's tag when the library passes a recycled header;
         * otherwise it inflates a new header and attaches a holder.
         */
        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val headerHolder: HeaderViewHolder

            if (null == convertView) {
                view = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_header, parent, false)
                headerHolder = HeaderViewHolder(view)
                view.tag = headerHolder
            } else {
                view = convertView
                headerHolder = view.tag as HeaderViewHolder
            }


            headerHolder.refresh(dataList[position])

            return view
        }

        /**
         * Rows with the same id share one header. Special rows use the codes of "%", "#" and "&"
         * (37, 35, 38). City rows use the code of namePy's first character without upper-casing,
         * so initials 'b' and 'B' give different ids. A city with an empty namePy gets -1 and is
         * logged.
         */
        override fun getHeaderId(position: Int): Long {
            val item = dataList[position]
            if (item.content is CityInfo) {
                // Logs every city row, not only unhandled ones, each time the library asks for its
                // header id.
                logd(item.content!!, "getHeaderId unhandled position[$position] ${(item.content as CityInfo).name} ${(item.content as CityInfo).namePy} ${(item.content as CityInfo).namePinyin} ${(item.content as CityInfo).provinceName} ")
            }
            return if (item.type == Item.TYPE_HISTORY) {
                "%".hashCode().toLong()
            } else if (item.type == Item.TYPE_HOT) {
                "#".hashCode().toLong()
            } else if (item.type == Item.TYPE_CONTENT) {
                val cityInfo = item.content as CityInfo
                val namePy = cityInfo.namePy
                if (namePy != null && namePy.isNotEmpty()) {
                    namePy[0].hashCode().toLong()
                } else {
                    loge(this@SearchCityListAdapter, "getHeaderId unhandled position[$position] ${item.content}")
                    if (item.content is CityInfo) {
                        val cityInfo = item.content as CityInfo
                        loge(cityInfo, "getHeaderId unhandled position[$position] ${cityInfo.name} ${cityInfo.namePy} ${cityInfo.namePinyin} ${cityInfo.provinceName} ")
                    }
                    (-1)
                }
            } else if (item.type == Item.TYPE_LOCATION) {
                "&".hashCode().toLong()
            } else {
                loge(this@SearchCityListAdapter, "getHeaderId unhandled position[$position] ${item.content}")
                if (item.content is CityInfo) {
                    val cityInfo = item.content as CityInfo
                    loge(cityInfo, "getHeaderId unhandled position[$position] ${cityInfo.name} ${cityInfo.namePy} ${cityInfo.namePinyin} ${cityInfo.provinceName} ")
                }
                (-1)
            }
        }

        /**
         * Picks the layout from the row's type. The list passes a recycled view only of the same
         * type, so its tag holds the matching holder class. A TYPE_UNHANDLED row with no recycled
         * view would return null, but set never creates such rows.
         */
        override fun getView(position: Int, recyclerView: View?, parent: ViewGroup): View? {
            val type = getItemViewType(position)
            var view = recyclerView;

            if (null == view) {
                if (type == Item.TYPE_CONTENT) {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_normal_list_content, parent, false)

                    ContentViewHolder(view).apply {
                        itemView.tag = this
                        refresh(dataList[position])
                    }
                } else if (type == Item.TYPE_HISTORY || type == Item.TYPE_HOT || type == Item.TYPE_LOCATION) {
                    view = LayoutInflater.from(parent.context).inflate(R.layout.switch_city_list_special, parent, false)

                    SpecialViewHolder(view).apply {
                        itemView.tag = this
                        refresh(dataList[position])
                    }
                }
            } else {
                if (type == Item.TYPE_CONTENT) {
                    (view.tag as ContentViewHolder).refresh(dataList[position])
                } else if (type == Item.TYPE_HISTORY || type == Item.TYPE_HOT || type == Item.TYPE_LOCATION) {
                    (view.tag as SpecialViewHolder).refresh(dataList[position])
                }
            }

            return view
        }

        /**
         * Maps a section number back to the first row of that section. The three special sections
         * are found by identity lookup, giving -1 if that row is absent. Letters use a linear scan
         * comparing the upper-cased namePy initial with sectionIndex, so 66 finds the first city
         * whose namePy starts with 'b' or 'B'.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            if (sectionIndex == "&".hashCode()) {
                return dataList.indexOf(location)
            } else if (sectionIndex == "%".hashCode()) {
                return dataList.indexOf(history)
            } else if (sectionIndex == "#".hashCode()) {
                return dataList.indexOf(hot)
            } else {
                (0 until count).forEach {
                    val item = dataList[it]
                    if (item.type == Item.TYPE_CONTENT) {
                        val namePy = (item.content as CityInfo).namePy
                        if (namePy != null && namePy.isNotEmpty()) {
                            val uppercase = Character.toUpperCase(namePy[0])
                            if (uppercase.toInt() == sectionIndex) {
                                return it
                            }
                        }
                    }
                }
            }

            return -1
        }

        /**
         * Mirrors getPositionForSection for the special rows, while city rows return their
         * initial's code without upper-casing. A city with an empty namePy, or a row of any other
         * type, throws IllegalArgumentException.
         */
        override fun getSectionForPosition(position: Int): Int {
            val item = dataList[position]
            if (item.type == Item.TYPE_HISTORY) {
                return "%".hashCode()
            } else if (item.type == Item.TYPE_HOT) {
                return "#".hashCode()
            } else if (item.type == Item.TYPE_CONTENT) {
                val cityInfo = item.content as CityInfo
                val namePy = cityInfo.namePy
                if (namePy != null && namePy.isNotEmpty()) {
                    return namePy[0].hashCode()
                }
            } else if (item.type == Item.TYPE_LOCATION) {
                return "&".hashCode()
            }

            throw IllegalArgumentException("getSectionForPosition unhandled position[$position] ${item.content}")
        }

        /**
         * No section objects are exposed; the alphabet bar works through getPositionForSection
         * only.
         */
        override fun getSections(): Array<Any> {
            return arrayOf()
        }

        override fun getCount(): Int {
            return dataList.size
        }

        override fun getItem(position: Int): Any {
            return dataList[position]
        }

        override fun getItemId(position: Int): Long {
            // Row ids are just positions, so they shift whenever rows are added or removed.
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return dataList[position].type
        }

        override fun getViewTypeCount(): Int {
            // Must exceed the largest type value, TYPE_LOCATION = 4, because getItemViewType
            // returns the Item type directly.
            return 5
        }
    }

    /**
     * Adapter for the grid inside each special row. It keeps its own copy of the city list and
     * shows one tappable name per cell.
     */
    class SpecialCityAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vValue: TextView = itemView.findViewById(R.id.vValue)

            var city: CityInfo? = null

            init {
                // Tapping the name reports the bound city to cb; nothing happens while cb is null.
                vValue.setOnClickListener { cb?.onCitySelected(it, city!!) }
            }

            fun refresh(poi: CityInfo) {
                city = poi
                vValue.text = city!!.name
            }
        }

        private val cityItems = ArrayList<CityInfo>()

        var cb: OnCityOrScenicSpotInfoSelectedListener? = null

        /**
         * Copies data, so later changes to the caller's list are not seen until set is called
         * again.
         */
        fun set(data: List<CityInfo>) {
            cityItems.clear()
            cityItems.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_special_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(cityItems[position])
        }

        override fun getItemCount(): Int {
            return cityItems.size
        }
    }
}
