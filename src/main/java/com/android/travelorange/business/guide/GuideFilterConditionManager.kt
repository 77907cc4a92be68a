/*
 * Builds a drop-down panel of guide filters and reports the current choices to one listener
 * whenever a choice changes. Constructing the manager inflates the panel once, wires every control
 * and starts two requests whose results fill the level and time tag groups. Area, language and
 * time range are picked on other screens, so the host must forward their results to
 * handleActivityResult. Each change ends in dispatchOnItemChangedCallback, which reads the
 * checkbox states and stored selections and passes them to onItemChanged; the submit button also
 * calls onConfirmed after that.
 */
package com.android.travelorange.business.guide

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.GuideFilterLevelInfo
import com.android.travelorange.api.resp.GuideFilterTimeInfo
import com.android.travelorange.business.account.GuideEditLanguageActivity
import com.android.travelorange.business.group.GroupTripTimeActivity
import com.android.travelorange.business.search.SearchCityActivity
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.fromJson
import com.android.travelorange.startActivityForResult
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

/**
 * Each instance inflates its own panel and fires both list requests once, from init; showing and
 * dismissing later reuse the same views and state.
 */
class GuideFilterConditionManager(context: Context) {

  /**
   * Language names in the order the language screen returned them; they are joined with
   * Candy.DOT_SEPARATOR to preselect them when that screen opens again, and rebuilt from its
   * result.
   */
  val inputLanguageList: MutableList<String> = ArrayList()

  /**
   * Receives every dispatched change; while null, clicks only update the panel itself.
   */
  var listener: Listener? = null

  @SuppressLint("InflateParams")
  private fun initPopupWindow(context: Context) {
    val popupView = LayoutInflater.from(context).inflate(R.layout.guide_filter_condition, null)
    // Focusable, full width and as tall as its content.
    popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, true)

    vRangeTime = popupView.findViewById(R.id.vRangeTime)

    // 选择输入初语
    vLanguage = popupView.findViewById(R.id.vLanguage)

    // 选择区域相关
    vArea = popupView.findViewById(R.id.vArea)
    val layArea: View = popupView.findViewById(R.id.layArea)
    layArea.setOnClickListener {
      // The chosen area only comes back if the host forwards its activity result with
      // RequestCode.AREA to handleActivityResult.
      it.startActivityForResult(SearchCityActivity::class.java, RequestCode.AREA)
    }

    val layLanguage: View = popupView.findViewById(R.id.layLanguage)
    layLanguage.setOnClickListener {
      // The current selection travels under the "selected" extra, the same key
      // handleActivityResult reads back.
      it.startActivityForResult(
          GuideEditLanguageActivity::class.java,
          RequestCode.LANGUAGE,
          arrayOf("selected"),
          arrayOf(inputLanguageList.joinToString(Candy.DOT_SEPARATOR))
      )
    }

    // 相关按钮监听
    val layRangeTime: View = popupView.findViewById(R.id.layRangeTime)
    layRangeTime.setOnClickListener {
      it.startActivityForResult(GroupTripTimeActivity::class.java,
          RequestCode.TIME_RANGE)
    }
    vGenderAll = popupView.findViewById(R.id.vGenderAll)
    vGenderMale = popupView.findViewById(R.id.vGenderMale)
    vGenderFemale = popupView.findViewById(R.id.vGenderFemale)
    // The three gender boxes act as one radio group: each handler checks itself, unchecks the
    // other two, darkens only its own text and then dispatches, so a click on an already checked
    // box still leaves it checked.
    vGenderAll.setOnClickListener {
      vGenderAll.isChecked = true
      vGenderAll.setTextColor(0xFF1F1F1F.toInt())
      vGenderMale.isChecked = false
      vGenderMale.setTextColor(0xFF8F8F8F.toInt())
      vGenderFemale.isChecked = false
      vGenderFemale.setTextColor(0xFF8F8F8F.toInt())
      dispatchOnItemChangedCallback()
    }
    vGenderMale.setOnClickListener {
      vGenderAll.isChecked = false
      vGenderAll.setTextColor(0xFF8F8F8F.toInt())
      vGenderMale.isChecked = true
      vGenderMale.setTextColor(0xFF1F1F1F.toInt())
      vGenderFemale.isChecked = false
      vGenderFemale.setTextColor(0xFF8F8F8F.toInt())
      dispatchOnItemChangedCallback()
    }
    vGenderFemale.setOnClickListener {
      vGenderAll.isChecked = false
      vGenderAll.setTextColor(0xFF8F8F8F.toInt())
      vGenderMale.isChecked = false
      vGenderMale.setTextColor(0xFF8F8F8F.toInt())
      vGenderFemale.isChecked = true
      vGenderFemale.setTextColor(0xFF1F1F1F.toInt())
      dispatchOnItemChangedCallback()
    }
    // 车辆信息相关
    vDriverAll = popupView.findViewById(R.id.vDriverAll)
    vDriverYes = popupView.findViewById(R.id.vDriverYes)
    vDriverNo = popupView.findViewById(R.id.vDriverNo)
    // Same radio-group handling as gender, for the three driver boxes.
    vDriverAll.setOnClickListener {
      vDriverAll.isChecked = true
      vDriverAll.setTextColor(0xFF1F1F1F.toInt())
      vDriverYes.isChecked = false
      vDriverYes.setTextColor(0xFF8F8F8F.toInt())
      vDriverNo.isChecked = false
      vDriverNo.setTextColor(0xFF8F8F8F.toInt())
      dispatchOnItemChangedCallback()
    }
    vDriverYes.setOnClickListener {
      vDriverAll.isChecked = false
      vDriverAll.setTextColor(0xFF8F8F8F.toInt())
      vDriverYes.isChecked = true
      vDriverYes.setTextColor(0xFF1F1F1F.toInt())
      vDriverNo.isChecked = false
      vDriverNo.setTextColor(0xFF8F8F8F.toInt())
      dispatchOnItemChangedCallback()
    }
    vDriverNo.setOnClickListener {
      vDriverAll.isChecked = false
      vDriverAll.setTextColor(0xFF8F8F8F.toInt())
      vDriverYes.isChecked = false
      vDriverYes.setTextColor(0xFF8F8F8F.toInt())
      vDriverNo.isChecked = true
      vDriverNo.setTextColor(0xFF1F1F1F.toInt())
      dispatchOnItemChangedCallback()
    }
    // 导游级别相关
    val vLevel: View = popupView.findViewById(R.id.vLevel)
    val vLevelLine: View = popupView.findViewById(R.id.vLevelLine)
    layLevelContent = popupView.findViewById(R.id.layLevelContent)
    // Level section stays hidden until this succeeds; the list is then rebuilt with a locally made
    // entry named "不限" at index 0 ahead of the server entries, which is the entry reset selects.
    requester(this)
        .queryGuideFilterLevelList()
        .requestSchedulers()
        .attach(context)
        .subscribe(object : SimpleObserver<List<GuideFilterLevelInfo>, GuideFilterLevelInfo>() {
          override fun onSuccess(data: List<GuideFilterLevelInfo>) {
            vLevel.visibility = View.VISIBLE
            vLevelLine.visibility = View.VISIBLE
            filterLevelList.clear()
            GuideFilterLevelInfo().apply {
              name = "不限"
              filterLevelList.add(this)
            }
            filterLevelList.addAll(data)
            resetFilterLevelContent()
          }
        })
    // 可陪游时间相关
    val vTime: View = popupView.findViewById(R.id.vTime)
    layTimeContent = popupView.findViewById(R.id.layTimeContent)
    // Same pattern as the level request, filling filterTimeList and its tag group.
    requester(this)
        .queryGuideFilterTimeList()
        .attach(context)
        .requestSchedulers()
        .subscribe(object : SimpleObserver<List<GuideFilterTimeInfo>, GuideFilterTimeInfo>() {
          override fun onSuccess(data: List<GuideFilterTimeInfo>) {
            vTime.visibility = View.VISIBLE
            filterTimeList.clear()
            GuideFilterTimeInfo().apply {
              tourTime = "不限"
              filterTimeList.add(this)
            }
            filterTimeList.addAll(data)
            resetFilterTimeContent()
          }
        })
    // Reset clears the text fields and stored values, then performClick on the two "All" boxes
    // dispatches once each, and the final call dispatches again, so a listener sees three
    // onItemChanged calls per reset.
    popupView.findViewById<View>(R.id.vReset).apply {
      setOnClickListener {
        // clear
        vArea.text = ""
        vLanguage.text = ""
        inputLanguageList.clear()
        startTimeInfo = ""
        endTimeInfo = ""
        vRangeTime.text = ""
        vDriverAll.performClick()
        vGenderAll.performClick()
        // While a list request has not succeeded the list is empty and the previous selection is
        // left as it was.
        if (filterLevelList.isNotEmpty()) {
          selectedLevel = filterLevelList[0]
        }
        resetFilterLevelContent()
        if (filterTimeList.isNotEmpty()) {
          selectedTime = filterTimeList[0]
        }
        resetFilterTimeContent()
        dispatchOnItemChangedCallback()
      }
    }
    // Dispatching first makes sure the listener holds the latest values before onConfirmed.
    popupView.findViewById<View>(R.id.vSubmit).apply {
      setOnClickListener {
        dispatchOnItemChangedCallback()
        listener?.onConfirmed()
      }
    }
    popupWindow.isTouchable = true
    popupWindow.isOutsideTouchable = true
    // A non-null background drawable lets outside touches dismiss the window on older platform
    // releases.
    popupWindow.setBackgroundDrawable(BitmapDrawable(context.resources, null as Bitmap?))
    popupWindow.animationStyle = R.style.Animation_Top_Fall
  }

  /**
   * Property initializers declared below this block, such as filterLevelList and startTimeInfo,
   * run after it, so initPopupWindow may only reach them from click handlers and request callbacks
   * that fire later.
   */
  init {
    initPopupWindow(context)
  }

  fun showPopupWindow(anchor: View) {
    // Placed directly below the anchor with no offset.
    popupWindow.showAsDropDown(anchor, 0, 0)
  }

  fun dismissPopupWindow() {
    popupWindow.dismiss()
  }

  /**
   * Maps the radio groups to numbers: female gives 0, male 1, and "All" or no box gives null;
   * driver "All" gives 0, yes 1, no 2. Example: male with driver yes sends gender 1 and isCar 1.
   */
  internal fun dispatchOnItemChangedCallback() {
    val gender = when {
      vGenderFemale.isChecked -> 0
      vGenderMale.isChecked -> 1
      else -> null
    }

    val isCar = when {
      vDriverAll.isChecked -> 0
      vDriverYes.isChecked -> 1
      vDriverNo.isChecked -> 2
      else -> null
    }

    // Area and language are sent as the displayed text, so language is the raw joined string the
    // language screen returned.
    listener?.onItemChanged(
        vArea.text.toString(), vLanguage.text.toString(),
        startTimeInfo, endTimeInfo,
        gender, selectedLevel, selectedTime, isCar
    )
  }

  /**
   * A fresh adapter is set every time, which redraws all tags and starts a new checkbox group;
   * each tag is drawn highlighted when its id is 0, and selectedLevel is not consulted here.
   */
  private fun resetFilterLevelContent() {
    layLevelContent.visibility = if (filterLevelList.isEmpty()) View.GONE else View.VISIBLE
    layLevelContent.setAdapter(object : TagAdapter<GuideFilterLevelInfo>(filterLevelList) {

      // Every tag view this adapter inflates is added here so a click can dim all the others.
      val checkboxGroup: MutableList<TextView> = ArrayList()

      override fun getView(parent: FlowLayout, position: Int, s: GuideFilterLevelInfo): View? {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.guide_filter_property_item, parent, false)
        val drawableSelected = itemView.compatGetDrawable(R.mipmap.checkbox_selected)
        val drawableNormal = itemView.compatGetDrawable(R.mipmap.checkbox_normal)
        val vValue = itemView.findViewById<TextView>(R.id.vValue).apply {
          checkboxGroup.add(this)
          text = s.name
          setCompoundDrawables(if (s.id == 0) drawableSelected else drawableNormal,
              null, null, null)
          setTextColor(if (s.id == 0) 0xFF1F1F1F.toInt() else 0xFF8F8F8F.toInt())
          // Highlights this tag, stores its entry, dispatches, and only then dims every other tag
          // in the group.
          setOnClickListener {
            setCompoundDrawables(drawableSelected, null, null, null)
            setTextColor(0xFF1F1F1F.toInt())
            selectedLevel = s
            dispatchOnItemChangedCallback()
            checkboxGroup.filterNot { it == this }.forEach {
              it.setCompoundDrawables(drawableNormal, null, null, null)
              it.setTextColor(0xFF8F8F8F.toInt())
            }
          }
        }
        return itemView
      }
    })
  }

  /**
   * Same as resetFilterLevelContent, for the time tags and selectedTime.
   */
  private fun resetFilterTimeContent() {
    layTimeContent.visibility = if (filterTimeList.isEmpty()) View.GONE else View.VISIBLE
    layTimeContent.setAdapter(object : TagAdapter<GuideFilterTimeInfo>(filterTimeList) {

      val checkboxGroup: MutableList<TextView> = ArrayList()

      override fun getView(parent: FlowLayout, position: Int, s: GuideFilterTimeInfo): View? {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.guide_filter_property_item, parent, false)
        val drawableSelected = itemView.compatGetDrawable(R.mipmap.checkbox_selected)
        val drawableNormal = itemView.compatGetDrawable(R.mipmap.checkbox_normal)
        val vValue = itemView.findViewById<TextView>(R.id.vValue).apply {
          checkboxGroup.add(this)
          text = s.tourTime
          setCompoundDrawables(if (s.id == 0) drawableSelected else drawableNormal,
              null, null, null)
          setTextColor(if (s.id == 0) 0xFF1F1F1F.toInt() else 0xFF8F8F8F.toInt())
          setOnClickListener {
            setCompoundDrawables(drawableSelected, null, null, null)
            setTextColor(0xFF1F1F1F.toInt())
            selectedTime = s
            dispatchOnItemChangedCallback()
            checkboxGroup.filterNot { it == this }.forEach {
              it.setCompoundDrawables(drawableNormal, null, null, null)
              it.setTextColor(0xFF8F8F8F.toInt())
            }
          }
        }
        return itemView
      }
    })
  }

  /**
   * Results other than RESULT_OK are ignored for all three request codes.
   */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == RequestCode.TIME_RANGE) {
      if (resultCode == Activity.RESULT_OK) {
        // Both extras are required; a missing one throws.
        startTimeInfo = data!!.getStringExtra("startTimeInfo")!!
        endTimeInfo = data.getStringExtra("endTimeInfo")!!
        // Displayed as "start 到 end", using the two stored strings.
        vRangeTime.text = "$startTimeInfo 到 $endTimeInfo"
        dispatchOnItemChangedCallback()
      }
    } else if (requestCode == RequestCode.LANGUAGE) {
      if (resultCode == Activity.RESULT_OK) {
        val languageList = data?.getStringExtra("selected")
        inputLanguageList.clear()
        if (languageList != null) {
          // Trailing empty pieces are dropped, so a result ending in the separator adds no empty
          // language.
          languageList.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }
              .forEach {
                inputLanguageList.add(it)
              }
          // If the extra is missing the list is emptied but the old text stays shown.
          vLanguage.text = languageList
        }
        dispatchOnItemChangedCallback()
      }
    } else if (requestCode == RequestCode.AREA) {
      if (resultCode == Activity.RESULT_OK) {
        val result = data?.getStringExtra("result")
        if (!result.isNullOrEmpty()) {
          // The JSON must hold a non-null content; an empty city name keeps the previous area text
          // but still dispatches.
          val item = fromJson(result!!, SearchCityAndScenicSpotResultAdapter.Item::class.java)
          val city = item.content!!.name
          if (!city.isNullOrEmpty()) {
            vArea.text = city
          }
          dispatchOnItemChangedCallback()
        }
      }
    }
  }

  /**
   * Its text is the area value sent to the listener.
   */
  private lateinit var vArea: TextView

  private lateinit var vLanguage: TextView

  private lateinit var vRangeTime: TextView

  private lateinit var vGenderAll: CheckBox
  private lateinit var vGenderMale: CheckBox
  private lateinit var vGenderFemale: CheckBox

  private lateinit var vDriverAll: CheckBox
  private lateinit var vDriverYes: CheckBox
  private lateinit var vDriverNo: CheckBox

  private lateinit var layLevelContent: TagFlowLayout

  private lateinit var layTimeContent: TagFlowLayout

  /**
   * Created in initPopupWindow; every show and dismiss goes through it.
   */
  private lateinit var popupWindow: PopupWindow

  /**
   * Empty until the matching request succeeds; afterwards index 0 is the local entry.
   */
  private val filterLevelList: MutableList<GuideFilterLevelInfo> = ArrayList()
  private val filterTimeList: MutableList<GuideFilterTimeInfo> = ArrayList()

  /**
   * Null until a level tag is clicked or reset runs after the list loaded; internal, so other code
   * in the module can set it too.
   */
  internal var selectedLevel: GuideFilterLevelInfo? = null

  internal var selectedTime: GuideFilterTimeInfo? = null

  /**
   * Empty until a time range returns, and emptied again by reset.
   */
  private var startTimeInfo: String = ""
  private var endTimeInfo: String = ""

  interface Listener {

    /**
     * Although typed nullable, area, lang and both time strings are never null from dispatch, only
     * possibly empty; gender, level, workTime and isCar can be null.
     */
    fun onItemChanged(area: String?, lang: String?, freeTimeStart: String?,
                      freeTimeEnd: String?, gender: Int?,
                      level: GuideFilterLevelInfo?, workTime: GuideFilterTimeInfo?,
                      isCar: Int?)

    /**
     * Called only by the submit button, right after a final onItemChanged.
     */
    fun onConfirmed()
  }
}
