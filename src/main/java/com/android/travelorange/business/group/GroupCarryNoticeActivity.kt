/*
 * Lets the user pick carry-notice entries from a sticky-header list and returns them to the
 * caller. The list comes from a JSON "carryNotices" extra, or from the server when that list is
 * empty. All entries are held in the adapter's dataList. The adapter puts three helper entries
 * before the real ones, re-sorts on every change, and groups rows under headers by their select
 * flag; those headers offer select-all and deselect-all. Pressing the title menu writes the titled
 * content entries back under the same "carryNotices" key and finishes.
 */
package com.android.travelorange.business.group

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.InstructionInfo
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.android.travelorange.view.AddPropertyInfoDialog
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import java.util.Collections
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class GroupCarryNoticeActivity : BaseActivity() {
  private lateinit var carryNoticeAdapter: CarryNoticeAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.group_carry_notice_activity)

    layTitle?.vMenu?.setOnClickListener {
      // Every titled CONTENT_TYPE entry is returned, selected or not, so the caller gets each
      // entry's select flag rather than only the chosen ones; the type and empty-title checks
      // leave out the helper entries.
      setResultAndFinish(this, arrayOf("carryNotices"), arrayOf(toJson(this,
          carryNoticeAdapter.dataList.filter { it.t == 1 && it.title.isNotEmpty() })))
    }

    val expandableStickyList: StickyListHeadersListView = findViewById(R.id.vExpandableStickyList)
    carryNoticeAdapter = CarryNoticeAdapter()
    expandableStickyList.setAdapter(carryNoticeAdapter)
    // set ignores an empty list, so this call leaves dataList as it is.
    carryNoticeAdapter.set(arrayListOf())

    // The result is returned under the same key, so a list this screen produced earlier can be
    // passed back in with its select flags.
    val carryNotices = intent.getStringExtra("carryNotices")
    val type = object : TypeToken<List<CarryNoticeUIEntity>>() {}.type
    val carryList = fromJson(this, carryNotices, type) as List<CarryNoticeUIEntity>

    // An empty incoming list means there is nothing to restore, so default entries are fetched
    // instead.
    if (carryList.isEmpty()) {
      requestQueryInstructions()
    } else {
      carryNoticeAdapter.set(carryList)
    }
  }

  private fun requestQueryInstructions() {
    requester().queryInstructions(2).requestSchedulers().attach(this)
        .subscribe(object : SimpleObserver<List<InstructionInfo>, InstructionInfo>() {
          override fun onSuccess(data: List<InstructionInfo>) {
            // An empty response leaves the list unchanged; otherwise only items with non-empty
            // instructions become entries, each titled by its instructions text.
            if (data.isNotEmpty()) {
              val list = data.filter { !it.instructions.isNullOrEmpty() }
              carryNoticeAdapter.set(list.map { CarryNoticeUIEntity(it.instructions!!) }.toMutableList())
            }
          }
        }.ui(ReqUi().toast2()))
  }

  /**
   * Keeps the whole list, helper entries included, in dataList and maps each row to a header id
   * from its type and select flag; the views read dataList directly for their counts, so every
   * change must go through notifyDataSetChanged to re-sort and redraw.
   */
  private class CarryNoticeAdapter : BaseAdapter(), StickyListHeadersAdapter {
    /**
     * Counts the three helper entries that set puts before the real entries; the progress bar
     * subtracts it from the list size.
     */
    private val HELPER_ITEM_COUNT = 3
    private val HEADER_TYPE = 0
    private val CONTENT_TYPE = 1
    private val LEFT_ITEM_HEADER_ID: Long = 0
    private val SELECTED_HEADER_ID: Long = 1
    private val UNSELECTED_HEADER_ID: Long = 2
    private val ANALYZE_HEADER = CarryNoticeUIEntity("", HEADER_TYPE)
    /**
     * Placeholders with opposite select flags; as CONTENT_TYPE rows they would fall under the
     * selected and unselected headers, and getView hides such rows when their title is empty.
     */
    private val EMPTY_SELECTED = CarryNoticeUIEntity().apply { select = true }
    private val EMPTY_UNSELECT = CarryNoticeUIEntity().apply { select = false }
    val dataList = ArrayList<CarryNoticeUIEntity>()

    /**
     * Rebuilds the list as the three helper entries followed by the given ones; an empty list
     * leaves the current content untouched.
     */
    fun set(list: List<CarryNoticeUIEntity>) {
      if (list.isNotEmpty()) {
        dataList.clear()
        dataList.add(ANALYZE_HEADER)
        dataList.add(EMPTY_SELECTED)
        dataList.add(EMPTY_UNSELECT)
        dataList.addAll(list)
        notifyDataSetChanged()
      }
    }

    /**
     * New entries start selected, so they land under the selected header once the re-sort runs.
     */
    fun add(title: String) {
      dataList.add(CarryNoticeUIEntity(title).apply { select = true })
      notifyDataSetChanged()
    }

    override fun notifyDataSetChanged() {
      // Sorting on every notification keeps rows in CarryNoticeUIEntity.COMPARATOR order; the
      // sticky header list needs rows with the same header id to sit next to each other.
      Collections.sort(dataList, CarryNoticeUIEntity.COMPARATOR)
      super.notifyDataSetChanged()
    }

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view: View
      val holder: HeaderViewHolder
      if (convertView == null) {
        view = LayoutInflater.from(parent.context).inflate(R.layout.carry_notice_list_header, parent, false)
        holder = HeaderViewHolder(view)
        view.tag = holder
      } else {
        view = convertView
        holder = view.tag as HeaderViewHolder
      }
      // Header views are recycled, so the holder is refreshed with the id of the row at this
      // position every time.
      val headerId = getHeaderId(position)
      holder.refresh(headerId)
      return view
    }

    /**
     * Type 0 rows map to id 0, and type 1 rows map to 1 or 2 by their select flag; any other type
     * gives -1, which HeaderViewHolder.refresh rejects with IllegalArgumentException.
     */
    override fun getHeaderId(position: Int): Long {
      return when {
        dataList[position].t == HEADER_TYPE -> LEFT_ITEM_HEADER_ID
        dataList[position].t == CONTENT_TYPE -> if (dataList[position].select) SELECTED_HEADER_ID else UNSELECTED_HEADER_ID
        else -> -1L
      }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      val view: View
      val holder: ContentViewHolder
      if (convertView == null) {
        view = LayoutInflater.from(parent.context).inflate(R.layout.carry_notice_list_content, parent, false)
        holder = ContentViewHolder(view)
        view.tag = holder
      } else {
        view = convertView
        holder = view.tag as ContentViewHolder
      }
      val ci = getItem(position) as CarryNoticeUIEntity
      holder.refresh(ci, position)
      return view
    }

    override fun getItem(position: Int): Any {
      return dataList[position]
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getCount(): Int {
      return dataList.size
    }

    inner class HeaderViewHolder(item: View) : View.OnClickListener {
      val itemView: View = item
      val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)
      val vHeaderMenu: TextView = itemView.findViewById(R.id.vHeaderMenu)
      /**
       * Kept from the last refresh so that onClick knows which group this recycled header
       * currently stands for.
       */
      var headerId: Long = 0

      init {
        vHeaderMenu.apply {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setBackgroundResource(R.drawable.b_black_ripple)
          setOnClickListener(this@HeaderViewHolder)
        }
      }

      fun refresh(hId: Long) {
        headerId = hId
        when {
          headerId == LEFT_ITEM_HEADER_ID -> {
            vHeaderText.text = ""
            vHeaderMenu.text = ""
            itemView.apply {
              setBackgroundColor(Color.WHITE)
              // The header of the HEADER_TYPE row is shrunk to one white pixel, so that row shows
              // without a visible section bar.
              layoutParams.height = 1
              requestLayout()
            }
          }
          // Counts titled selected entries: with 5 real entries and 2 of them unselected, this
          // shows 已选择3项, and the other header shows 未选择2项.
          headerId == SELECTED_HEADER_ID -> {
            vHeaderText.text =
                "已选择" + dataList.filter { it.title.isNotEmpty() && it.select }.count() +
                    "项"
            vHeaderMenu.text = "取消全选"
            itemView.apply {
              setBackgroundResource(R.color.background_gray)
              layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
              requestLayout()
            }
          }
          headerId == UNSELECTED_HEADER_ID -> {
            vHeaderText.text =
                "未选择" + dataList.filter { it.title.isNotEmpty() && !it.select }.count() +
                    "项"
            vHeaderMenu.text = "全选"
            itemView.apply {
              setBackgroundResource(R.color.background_gray)
              layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
              requestLayout()
            }
          }
          else -> {throw IllegalArgumentException("unhandled pos")}
        }
      }

      override fun onClick(v: View) {
        when (headerId) {
          LEFT_ITEM_HEADER_ID -> {//ignore

          }
          // Clearing every titled entry here and re-sorting moves them all under the unselected
          // header; the unselected header's menu does the reverse.
          SELECTED_HEADER_ID -> {
            dataList.filter { it.title.isNotEmpty() }.forEach { it.select = false }
            notifyDataSetChanged()
          }
          UNSELECTED_HEADER_ID -> {
            dataList.filter { it.title.isNotEmpty() }.forEach { it.select = true }
            notifyDataSetChanged()
          }
        }
      }

    }

    private inner class ContentViewHolder(item: View) {
      val itemView: View = item
      val vTitle = itemView.findViewById<TextView>(R.id.vTitle)
      val vState = itemView.findViewById<ImageView>(R.id.vState)
      val layNormal = itemView.findViewById<View>(R.id.layNormal)
      val layAnalyze = itemView.findViewById<View>(R.id.layAnalyze)
      val vProgressBar = itemView.findViewById<ProgressBar>(R.id.vProgressBar)
      val vProgressText = itemView.findViewById<TextView>(R.id.vProgressText)
      val vAdd = itemView.findViewById<View>(R.id.vAdd)
      /**
       * Set by refresh before the row can be clicked; the click listener reads it to toggle the
       * entry this recycled view currently shows.
       */
      var ci: CarryNoticeUIEntity? = null
      var position: Int = 0

      init {
        // Flipping the flag and re-sorting moves the entry to the other header group.
        layNormal.setOnClickListener {
          ci!!.select = !ci!!.select
          notifyDataSetChanged()
        }
        vAdd.setOnClickListener {
          AddPropertyInfoDialog.Builder(itemView.context)
              .setTip("添加携带物品须知", "请输入携带物品须知", 30)
              .setCallback(object : AddPropertyInfoDialog.Callback {
                override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                  dialog.dismiss()
                  // The confirmed text becomes a new selected entry and the list re-sorts.
                  this@CarryNoticeAdapter.add(input)
                }
              }).create()
              .show()
        }
      }

      internal fun refresh(carryNoticeUIEntity: CarryNoticeUIEntity, pos: Int) {
        ci = carryNoticeUIEntity
        position = pos
        // HEADER_TYPE rows show the progress layout, CONTENT_TYPE rows show the checkbox row, and
        // any other type is hidden.
        if (ci!!.t == HEADER_TYPE) {
          itemView.visibility = View.VISIBLE
          layAnalyze.visibility = View.VISIBLE
          layNormal.visibility = View.GONE
          vProgressBar.max = dataList.size - HELPER_ITEM_COUNT
          // Progress is the number of real entries minus the titled unselected ones: with 5 real
          // entries and 2 unselected, size is 8, max is 5 and progress is 3, shown as 已选择[3/5]项.
          vProgressBar.progress = dataList.size - HELPER_ITEM_COUNT - dataList.filter { it.title.isNotEmpty() && !it.select }.count()
          vProgressText.text = "已选择[${vProgressBar.progress}/${vProgressBar.max}]项"
        } else if (ci!!.t == CONTENT_TYPE) {
          layAnalyze.visibility = View.GONE
          layNormal.visibility = View.VISIBLE
          // Rows with an empty title are hidden, so only entries with text show a checkbox row.
          itemView.visibility = if (ci!!.title.isEmpty()) View.GONE else View.VISIBLE
          vState.setImageResource(if (ci!!.select) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal)
          vTitle.text = ci!!.title
        } else {
          itemView.visibility = View.GONE
        }
      }
    }
  }
}
