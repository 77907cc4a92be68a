/*
 * Shows a city picker: a sticky-header list whose rows are an optional history block, an optional
 * hot block and then one row per city, beside a letter sidebar that jumps into the list.
 * SearchCityListLayout inflates the views, passes set and setListener on to SearchCityListAdapter,
 * and sends sidebar touches through the adapter's getPositionForSection. The adapter keys every
 * section by a character code: '%' (37) for history, '#' (35) for hot, and the first character of
 * namePy for cities. Header ids and sidebar lookups therefore compare the same kind of number. The
 * history and hot blocks each show a four-column grid through SpecialCityAdapter, and city taps go
 * to an OnCityOrScenicSpotInfoSelectedListener.
 */
package com.android.travelorange.business.search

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

class SearchCityListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {
  private val vExpandableStickyList: StickyListHeadersListView
  private val vAlphabetSheet: AlphabetSheetView
  private val searchCityListAdapter = SearchCityListAdapter()

  init {
    LayoutInflater.from(context).inflate(R.layout.search_city_list_layout, this)
    vExpandableStickyList = findViewById(R.id.vExpandableStickyList)
    vAlphabetSheet = findViewById(R.id.vAlphabetSheet)
    vExpandableStickyList.setAdapter(searchCityListAdapter)
    // Returning false means the touch only hides the keyboard and still reaches the list, so
    // scrolling and row clicks keep working.
    vExpandableStickyList.setOnTouchListener { v, event ->
      vExpandableStickyList.hideSoftKeyboard()
      false
    }
    vAlphabetSheet.setOnTouchingLetterChangedListener(object : AlphabetSheetView.OnTouchingLetterChangedListener { override fun onTouchingLetterChanged(it: String) {
      // A one-character string's hashCode equals that character's code, so '%'.code (37) matches
      // "%".hashCode() in getPositionForSection, and 'B' becomes 66. A result of -1 means that
      // section is not present, so the list stays where it is.
      val pos = searchCityListAdapter.getPositionForSection(it.first().code)
      if (pos >= 0)
        vExpandableStickyList.setSelection(pos)
    } })
    // The first two entries jump to the history and hot blocks. The letters match cities by the
    // uppercased first character of namePy.
    val alphabet: MutableList<String> =
      Arrays.asList("%", "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
    vAlphabetSheet.setIndexText(alphabet)
  }

  /**
   * Replaces everything shown. An empty history or hot list leaves that block out.
   */
  fun set(china: Boolean, cityInfoList: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
    searchCityListAdapter.set(china, cityInfoList, historyList, hotList)
  }

  /**
   * Grid holders for history and hot copy the listener when they are built. A listener set after
   * those holders exist reaches only the city rows.
   */
  fun setListener(cb: OnCityOrScenicSpotInfoSelectedListener) {
    searchCityListAdapter.listenerCityOrScenicInfo = cb
  }

  class SearchCityListAdapter : BaseAdapter(), StickyListHeadersAdapter, SectionIndexer {
    /**
     * Rows are ordered as history, then hot, then cities in the order given. Every adapter
     * callback's position indexes into this list.
     */
    val dataList = mutableListOf<Item>()
    /**
     * history and hot are single reused Items. Item has no equals override, so indexOf finds them
     * by identity and returns -1 when they are absent.
     */
    val history = Item()
    private val hot = Item()

    var china = true
    var listenerCityOrScenicInfo: OnCityOrScenicSpotInfoSelectedListener? = null

    init {
      history.type = Item.TYPE_HISTORY
      hot.type = Item.TYPE_HOT
    }

    fun set(china: Boolean, list: List<CityInfo>, historyList: List<CityInfo>, hotList: List<CityInfo>) {
      this.china = china
      dataList.clear()
      if (historyList.isNotEmpty()) {
        dataList.add(this.history)
        this.history.content = historyList
      }
      if (hotList.isNotEmpty()) {
        dataList.add(hot)
        hot.content = hotList
      }
      if (list.isNotEmpty())
        for (city in list)
          dataList.add(Item().apply {
            type = Item.TYPE_CONTENT
            content = city
          })
      notifyDataSetChanged()
    }

    /**
     * Header views are recycled through the tag, as rows are in getView. The sticky list shows one
     * header for each run of equal getHeaderId values.
     */
    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view: View
      val holder: HeaderViewHolder
      if (convertView == null) {
        view = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_header, parent, false)
        holder = HeaderViewHolder(view)
        view.tag = holder
      } else {
        view = convertView
        holder = view.tag as HeaderViewHolder
      }
      holder.refresh(dataList[position])
      return view
    }

    /**
     * Equal ids group consecutive rows under one header: history gives 37, hot gives 35, and a
     * city whose namePy starts with 'b' gives 98. A city without namePy, or an Item of another
     * type, logs an error and gets -1.
     */
    override fun getHeaderId(position: Int): Long {
      val item = dataList[position]
      val content: Any? = item.content
      if (content is CityInfo) {
        // Logs every city row at debug level before its id is chosen.
        content.logd("getHeaderId unhandled position[$position] ${content.name} ${content.namePy} ${content.namePinyin} ${content.provinceName} ")
      }
      return if (item.type == Item.TYPE_HISTORY) {
        "%".hashCode().toLong()
      } else if (item.type == Item.TYPE_HOT) {
        "#".hashCode().toLong()
      } else {
        if (item.type == Item.TYPE_CONTENT) {
          val city = item.content as CityInfo
          if (city.namePy?.isNotEmpty() == true) {
            return city.namePy!![0].hashCode().toLong()
          }
        }
        loge("getHeaderId unhandled position[$position] ${item.content}")
        if (content is CityInfo) {
          content.loge("getHeaderId unhandled position[$position] ${content.name} ${content.namePy} ${content.namePinyin} ${content.provinceName} ")
        }
        -1L
      }
    }

    /**
     * Item types double as view types (0 to 3, within getViewTypeCount), so a recycled convertView
     * carries the holder class for its type. A TYPE_UNHANDLED row gets null when no view is
     * recycled.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
      val viewType = getItemViewType(position)
      val view: View?
      if (convertView == null) {
        if (viewType == Item.TYPE_CONTENT) {
          view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_normal_list_content, parent, false)
          val holder = ContentViewHolder(view)
          view.tag = holder
          holder.refresh(dataList[position])
        } else if (viewType == Item.TYPE_HISTORY || viewType == Item.TYPE_HOT) {
          view = LayoutInflater.from(parent.context).inflate(R.layout.search_city_list_special, parent, false)
          val holder = SpecialViewHolder(view)
          view.tag = holder
          holder.refresh(dataList[position])
        } else {
          view = null
        }
      } else {
        view = convertView
        if (viewType == Item.TYPE_CONTENT) {
          val holder = view.tag as ContentViewHolder
          holder.refresh(dataList[position])
        } else if (viewType == Item.TYPE_HISTORY || viewType == Item.TYPE_HOT) {
          val holder = view.tag as SpecialViewHolder
          holder.refresh(dataList[position])
        }
      }
      return view
    }

    /**
     * Scans rows in order and returns the first city whose uppercased namePy initial has the code
     * sectionIndex. For example, sidebar 'K' (75) lands on the first city starting with 'k' or
     * 'K'. Returns -1 when no city matches.
     */
    override fun getPositionForSection(sectionIndex: Int): Int {
      // "%" and "#" in the alphabet sheet stand for the history and hot sections
      if (sectionIndex == "%".hashCode())
        return dataList.indexOf(history)
      if (sectionIndex == "#".hashCode())
        return dataList.indexOf(hot)
      for (index in 0 until count) {
        val item = dataList[index]
        if (item.type == Item.TYPE_CONTENT) {
          val city = item.content as CityInfo
          if (city.namePy?.isNotEmpty() == true) {
            val firstChar = city.namePy!![0].uppercaseChar()
            if (firstChar.code == sectionIndex)
              return index
          }
        }
      }
      return -1
    }

    /**
     * Uses the same codes as getHeaderId. Unlike getHeaderId, it throws IllegalArgumentException
     * for a city without namePy or an Item of any other type, instead of returning a value.
     */
    override fun getSectionForPosition(position: Int): Int {
      val item = dataList[position]
      return if (item.type == Item.TYPE_HISTORY) {
        "%".hashCode()
      } else if (item.type == Item.TYPE_HOT) {
        "#".hashCode()
      } else if (item.type == Item.TYPE_CONTENT) {
        val city = item.content as CityInfo
        if (city.namePy?.isNotEmpty() == true) {
          return city.namePy!![0].hashCode()
        } else
          throw IllegalArgumentException("getSectionForPosition unhandled position[$position] ${item.content}")
      } else {
        throw IllegalArgumentException("getSectionForPosition unhandled position[$position] ${item.content}")
      }
    }

    /**
     * The sidebar supplies its own letters, so no section objects are returned.
     */
    override fun getSections(): Array<Any> {
      return arrayOf<Any>()
    }

    override fun getCount(): Int {
      return dataList.size
    }

    override fun getItem(position: Int): Any {
      return dataList[position]
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
      return dataList[position].type
    }

    /**
     * Must stay above the largest Item type (3), because types are used directly as view types.
     */
    override fun getViewTypeCount(): Int {
      return 4
    }

    /**
     * content holds a List<CityInfo> for TYPE_HISTORY and TYPE_HOT, and a single CityInfo for
     * TYPE_CONTENT. The holders cast it to match.
     */
    class Item {
      companion object {
        internal val TYPE_UNHANDLED = 0
        internal val TYPE_HISTORY = 1
        internal val TYPE_HOT = 2
        internal val TYPE_CONTENT = 3
      }

      internal var type = TYPE_UNHANDLED
      internal var content: Any? = null
    }

    inner class HeaderViewHolder(itemView: View) {
      private val vDecoration: View = itemView.findViewById(R.id.vDecoration)
      private val layContainer: View = itemView.findViewById(R.id.layContainer)
      private val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)
      private val vHeaderMenu: View = itemView.findViewById(R.id.vHeaderMenu)
      /**
       * Set by refresh. The menu click reads it to tell which header was tapped, so refresh must
       * run before any click.
       */
      lateinit var i: Item

      fun refresh(item: Item) {
        i = item
        // History and hot headers are 42dp tall on opaque white. City letter headers are 20dp on a
        // light grey and show the uppercased namePy initial, or nothing when namePy is missing.
        if (item.type == Item.TYPE_HISTORY) {
          vHeaderText.text = "历史记录"
          vDecoration.visibility = View.VISIBLE
          vHeaderMenu.visibility = View.VISIBLE
          layContainer.minimumHeight = convertDpToPx(42f)
          layContainer.setBackgroundColor(0xffffffff.toInt())
        } else if (item.type == Item.TYPE_HOT) {
          vHeaderText.text = "热门选择"
          vDecoration.visibility = View.VISIBLE
          vHeaderMenu.visibility = View.INVISIBLE
          layContainer.minimumHeight = convertDpToPx(42f)
          layContainer.setBackgroundColor(0xffffffff.toInt())
        } else if (item.type == Item.TYPE_CONTENT) {
          vHeaderText.text = ""
          vDecoration.visibility = View.GONE
          vHeaderMenu.visibility = View.INVISIBLE
          layContainer.minimumHeight = convertDpToPx(20f)
          layContainer.setBackgroundColor(0xfff8f8fa.toInt())

          val city = item.content as CityInfo
          if (city.namePy?.isNotEmpty() == true) {
            val firstChar = city.namePy!![0].uppercaseChar()
            vHeaderText.text = firstChar.toString()
          }
        }
      }

      init {
        // Only the history header shows this menu. Tapping it blanks the stored search history and
        // removes the history block at once.
        vHeaderMenu.setOnClickListener {
          if (i.type == Item.TYPE_HISTORY) {
            val self = App.get().currentUser
            // The preference key depends on the region flag and the user, with '%' when no user is
            // signed in. For example, china true and userId 42 give searchHistory[true]#42.
            val operator = if (self == null) "%" else self.userId.toString()
            spWrite("city", "searchHistory[$china]#$operator", "")
            dataList.remove(history)
            history.content = null
            notifyDataSetChanged()
          }
        }
      }
    }

    inner class SpecialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val layCityOrScenicSpotContent: RecyclerView = itemView.findViewById(R.id.layCityOrScenicSpotContent)
      private var cityList: List<CityInfo>? = null
      private val specialCityAdapter = SpecialCityAdapter()

      fun refresh(item: Item) {
        // Unchecked cast, since history and hot Items store a List<CityInfo>.
        cityList = item.content as List<CityInfo>
        specialCityAdapter.set(cityList!!)
      }

      init {
        // Lays out four cities per grid row.
        layCityOrScenicSpotContent.layoutManager =
          WrappableGridLayoutManager(layCityOrScenicSpotContent.context, 4)
        layCityOrScenicSpotContent.adapter = specialCityAdapter
        // The listener is read only once here, so a later setListener call does not reach this
        // grid.
        specialCityAdapter.cb = listenerCityOrScenicInfo
      }
    }

    inner class ContentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val vAreaName: TextView = itemView.findViewById(R.id.vName)
      var city: CityInfo? = null

      fun refresh(item: Item) {
        city = item.content as CityInfo
        // Row text is the city name followed by the suffix from extractSubInfo.
        vAreaName.text = "${city!!.name}${extractSubInfo()}"
      }

      /**
       * Returns "(province)" for cities whose type equals Candy.CHINA and "(country)" otherwise,
       * or "" when that name is null or empty. For example, city A in province B shows as A(B).
       */
      private fun extractSubInfo(): String {
        return if (city == null)
          ""
        else {
          val subInfo =
            if (Candy.CHINA == city!!.type)
              city!!.provinceName
            else
              city!!.countryName
          if (subInfo.isNullOrEmpty())
            ""
          else
            "($subInfo)"
        }
      }

      init {
        itemView.setOnClickListener {
          // The listener is read at click time, so setListener applies to city rows whenever it is
          // called.
          listenerCityOrScenicInfo?.onCitySelected(it, city!!)
        }
      }
    }
  }

  /**
   * Backs the four-column grid inside one history or hot block.
   */
  class SpecialCityAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var cb: OnCityOrScenicSpotInfoSelectedListener? = null
    private val cityItems = mutableListOf<CityInfo>()

    /**
     * Copies the items into its own list and redraws the whole grid.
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
      val h = holder as ViewHolder
      h.refresh(cityItems[position])
    }

    override fun getItemCount(): Int {
      return cityItems.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val vValue: TextView = itemView.findViewById(R.id.vValue)
      var city: CityInfo? = null

      fun refresh(poi: CityInfo) {
        city = poi
        vValue.text = city!!.name
      }

      init {
        // The click listens on the label, not the whole cell. cb is read at click time.
        vValue.setOnClickListener { cb?.onCitySelected(it, city!!) }
      }
    }
  }
}
