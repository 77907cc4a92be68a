/*
 * Shows a list of trip templates under a row of selectable tag chips that filter the list. The
 * constructor sets up the recycler and adapter, then requests the tags. Only the first successful
 * tag response in each load cycle goes on to request the template list. Tapping a chip flips its
 * select flag and hands every selected tag to TemplateAdapter.filter, which rebuilds the visible
 * items from the full list. The more button animates layScroll between its first measured height
 * and expandableHeight, while resetFilterTag shows either the first four tags or all of them.
 * While attached, an EventBus event reloads the tags and then the templates.
 */
package com.android.travelorange.business.trip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TemplateTagInfo
import com.android.travelorange.api.resp.TemplateTripInfo
import com.android.travelorange.business.group.DestinationEntity
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.startActivity
import com.android.travelorange.utils.gson.IgnoreStrategy
import com.android.travelorange.view.SpaceItemDecoration
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import jp.wasabeef.recyclerview.animators.FadeInAnimator

import kotlinx.android.synthetic.main.template_list_layout.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TripTemplateListLayout @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) :
  FrameLayout(context, attrs) {

  /**
   * Number of chips shown while collapsed; vMore is shown only when there are more tags than this.
   */
  private val MAX_DISPLAY_SIZE = 4
  /**
   * Server tags with empty labels removed. The chip adapter wraps these same objects, so select
   * flags survive each resetFilterTag rebuild.
   */
  val inputFilterList = mutableListOf<TemplateTagInfo>()
  /**
   * Target height in px for layScroll when expanded, taken from 150dp.
   */
  val expandableHeight: Int
  lateinit var templateAdapter: TemplateAdapter
  /**
   * Stays null until the first animation frame, which stores layScroll's current height. Every
   * later expand or shrink starts from or returns to that stored value.
   */
  var originHeight: Int? = null
  var anim: ValueAnimator? = null
  var isExpand = false

  init {
    LayoutInflater.from(context).inflate(R.layout.template_list_layout, this)
    expandableHeight = convertDpToPx(150f)
    layEmpty.setBackgroundColor(compatGetColor(R.color.background_gray))
    val layoutManager = LinearLayoutManager(context)
    vRecycler.itemAnimator = FadeInAnimator()
    vRecycler.layoutManager = layoutManager
    val decoration = SpaceItemDecoration(context).apply {
      setEdgeSpace(15f)
      setSpaceColor(vRecycler.compatGetColor(R.color.background_gray))
    }
    vRecycler.addItemDecoration(decoration)
    templateAdapter = TemplateAdapter()
    vRecycler.adapter = templateAdapter
    vMore.setOnClickListener {
      // A click is ignored while an animation runs, so two animators never set the height at the
      // same time.
      if (anim?.isRunning == true) return@setOnClickListener
      if (isExpand) shrink()
      else expand()
    }
    // Only tags are requested here; the template list waits for the tag response.
    requestQueryTemplateTag()
  }

  /**
   * Rebuilds the chips from inputFilterList. With 6 tags, collapsed shows 4 chips and expanded
   * shows 6. Hidden tags keep their select flag and still take part in filtering.
   */
  internal fun resetFilterTag() {
    val list = mutableListOf<TemplateTagInfo>().apply {
      if (isExpand) addAll(inputFilterList)
      else {
        inputFilterList.forEachIndexed { index, templateTagInfo ->
          if (index < MAX_DISPLAY_SIZE) {
            add(templateTagInfo)
          }
        }
      }
    }
    layFilter.adapter = object : TagAdapter<TemplateTagInfo>(list) {
      override fun getView(parent: FlowLayout, position: Int, s: TemplateTagInfo): View? {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.template_tag_edit_item, parent, false)
        val vValue = v.findViewById<TextView>(R.id.vValue)
        vValue.text = s.label
        vValue.setBackgroundResource(if (s.select) R.drawable.template_tag_selected_shape else R.drawable.template_tag_shape)
        vValue.setOnClickListener {
          s.select = !s.select
          vValue.setBackgroundResource(if (s.select) R.drawable.template_tag_selected_shape else R.drawable.template_tag_shape)
          // Filters by every selected tag in inputFilterList, including tags hidden while
          // collapsed.
          templateAdapter.filter(inputFilterList.filter { it.select })
        }
        return v
      }
    }
  }

  private fun expand() {
    val from = 0f
    val to = 1f
    // Height is originHeight plus (expandableHeight minus originHeight) times percent. With origin
    // 120 and expandable 300, percent 0.5 gives 120 + 90 = 210.
    anim = ValueAnimator.ofFloat(from, to).setDuration(300).apply {
      addUpdateListener {
        val percent = it.animatedValue as Float
        if (originHeight == null) originHeight = layScroll.height
        layScroll.layoutParams.height = originHeight!! + ((expandableHeight - originHeight!!) * percent).toInt()
        layScroll.requestLayout()
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationStart(animation: Animator?) {
        }

        // The full tag set and the collapse label are applied only once the area has reached its
        // expanded height.
        override fun onAnimationEnd(animation: Animator?) {
          isExpand = true
          resetFilterTag()
          vMore.text = if (isExpand) "收起" else "更多"
          layFilter.visibility = VISIBLE
        }
      })
      start()
    }
  }

  private fun shrink() {
    val from = 1f
    val to = 0f
    // Runs from 1 to 0, so the last frame sets the height back to originHeight.
    anim = ValueAnimator.ofFloat(from, to).setDuration(300).apply {
      addUpdateListener {
        val percent = it.animatedValue as Float
        if (originHeight == null) originHeight = layScroll.height
        layScroll.layoutParams.height = originHeight!! + ((expandableHeight - originHeight!!) * percent).toInt()
        layScroll.requestLayout()
      }
      addListener(object : AnimatorListenerAdapter() {
        // Unlike expand, this switches to the short tag list as soon as the animation starts,
        // before the height shrinks.
        override fun onAnimationStart(animation: Animator?) {
          isExpand = false
          resetFilterTag()
          vMore.text = if (isExpand) "收起" else "更多"
        }

        override fun onAnimationEnd(animation: Animator?) {
        }
      })
      start()
    }

  }

  /**
   * Makes the template list load once per tag-load cycle; the bus handler clears it so a reload
   * fetches both again.
   */
  private var initTag = false

  private fun requestQueryTemplateTag() {
    requester().queryTemplateTags(2).requestSchedulers().attach(this)
      .subscribe(object : SimpleObserver<TemplateTagInfo, TemplateTagInfo>() {
        override fun onSuccess(o: TemplateTagInfo) {
          inputFilterList.clear()
          inputFilterList.addAll(o.travelMouldLabel.filter { it.label.isNotEmpty() })
          resetFilterTag()
          // With 5 or more tags vMore is visible; with 4 or fewer it is gone.
          vMore.visibility = if (inputFilterList.size > MAX_DISPLAY_SIZE) View.VISIBLE else View.GONE
          // The tag area and more row are only set visible here and are never hidden by this
          // method.
          if (inputFilterList.isNotEmpty()) {
            layScroll.visibility = View.VISIBLE
            layMore.visibility = View.VISIBLE
          }
          if (!initTag) {
            initTag = true
            requestQueryGroupTemplateList()
          }
        }
      }.ui(ReqUi().toast2()))
  }

  private fun requestQueryGroupTemplateList() {
    requester().queryTripTemplateList(0, 0).requestSchedulers().attach(this)
      .subscribe(object : SimpleObserver<TemplateTripInfo, TemplateTripInfo>() {
        override fun onSuccess(o: TemplateTripInfo) {
          // Replaces the full list and clears any filtering done earlier.
          templateAdapter.set(o.groupTravelList)
          // The empty view shows only when zero templates came back.
          layEmpty.visibility = if (templateAdapter.itemCount < 1) View.VISIBLE else View.GONE
        }
      }.ui(ReqUi().toast2().fadeIn(vRecycler)))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Registration is paired with the unregister in onDetachedFromWindow, so events arrive only
    // while the view is in a window.
    EventBus.getDefault().register(this)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    EventBus.getDefault().unregister(this)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun handleBusEvent(event: BusEvent) {
    when (event.act) {
      Bus.TRIP_TEMPLATE_CHANGED -> {
        // Clearing the flag makes the tag reload chain into a fresh template list request.
        initTag = false
        requestQueryTemplateTag()
      }
    }
  }

  /**
   * originList is the full list from the last set call; dataList is what the recycler shows.
   * filter always rebuilds dataList from originList.
   */
  class TemplateAdapter : DelegateAdapter.Adapter<RecyclerView.ViewHolder>() {
    private val linearLayoutHelper: LinearLayoutHelper = LinearLayoutHelper()
    private var originList = listOf<TemplateTripInfo>()
    private val dataList = mutableListOf<TemplateTripInfo>()

    override fun onCreateLayoutHelper(): LayoutHelper {
      return linearLayoutHelper
    }

    fun set(sourceList: List<TemplateTripInfo>) {
      originList = sourceList
      dataList.clear()
      dataList.addAll(originList)
      notifyDataSetChanged()
    }

    /**
     * Appends to dataList only. A later filter or set rebuilds from originList, so appended items
     * are dropped. With 5 shown and 3 added, the insert range starts at 5 with count 3.
     */
    fun add(sourceList: List<TemplateTripInfo>) {
      dataList.addAll(sourceList)
      notifyItemRangeInserted(dataList.size - sourceList.size, sourceList.size)
    }

    fun filter(filter: List<TemplateTagInfo>) {
      // The caller passes only selected tags, so an empty list lands here and restores every item.
      if (filter.none { it.select }) {
        set(originList)
      } else {
        dataList.clear()
        // Once any tag is selected, items with a null or empty label never match. An item is kept
        // when its parsed label list holds any selected tag's label exactly.
        originList.filter { !it.label.isNullOrEmpty() }
          .forEach { datum ->
            val labels = fromJson<List<String>>(datum.label!!, object : TypeToken<List<String>>() {}.type)
            if (filter.any { labels.contains(it.label) }) {
              dataList.add(datum)
            }
          }
        notifyDataSetChanged()
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.template_list_content, parent, false)
      return ViewHolder(view)
    }

    /**
     * onCreateViewHolder only creates ViewHolder, so the cast holds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      (holder as ViewHolder).refresh(dataList[position], position)
    }

    override fun getItemCount(): Int = dataList.size

    // 自定义事件派发接口
    interface OnItemClickListener {
      fun onGroupTemplateClick(view: View, templateTripInfo: TemplateTripInfo, position: Int)
    }

    // 设置事件监听器
    var listener: OnItemClickListener? = null

    internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
      val vGroupName: TextView = itemView.findViewById(R.id.vGroupName)
      val vDestination: TextView = itemView.findViewById(R.id.vDestination)
      val vTag: TextView = itemView.findViewById(R.id.vTag)
      /**
       * Assigned by refresh, which runs before the item can be clicked.
       */
      lateinit var tti: TemplateTripInfo
      private val inputDestinationList = mutableListOf<DestinationEntity>()
      private val inputLabelList = mutableListOf<String>()
      var pos = -1

      init {
        // 默认点击：查询模板详情后打开行程详情页
        itemView.setOnClickListener {
          // Fetches the full template by id and converts its travelMouldInfo to a TripDailyEntity.
          // It serializes that to JSON with IgnoreStrategy as the serialization exclusion and
          // passes it to TripDetailDailyActivity under the key "tripDailyEntity".
          itemView.requester().queryTripTemplateInfo(tti.id).requestSchedulers().attach(itemView)
            .subscribe(object : SimpleObserver<TemplateTripInfo, TemplateTripInfo>() {
              override fun onSuccess(o: TemplateTripInfo) {
                itemView.startActivity(TripDetailDailyActivity::class.java, mapOf("tripDailyEntity" to GsonBuilder().addSerializationExclusionStrategy(IgnoreStrategy()).create().toJson(o.travelMouldInfo.convertTo(TripDailyEntity()))))
              }
            }.ui(ReqUi().toast2()))
        }
      }

      /**
       * The holder is reused across items, so every field and list is reset here from the new
       * item.
       */
      fun refresh(groupTemplateTripInfo: TemplateTripInfo, position: Int) {
        this.tti = groupTemplateTripInfo
        this.pos = position

        inputLabelList.clear()
        if (!tti.label.isNullOrEmpty()) {
          // 将json转换为数组
          val type = object : TypeToken<List<String>>() {}.type
          inputLabelList.addAll(fromJson<List<String>>(this.tti.label!!, type).filter { it.isNotEmpty() })
        }
        if (listener != null) {
          itemView.setOnClickListener {
            listener!!.onGroupTemplateClick(itemView, tti, pos)
          }
        }
        vGroupName.text = tti.travelName
        inputDestinationList.clear()
        // Collects the non-empty sight names of every scenic spot entry. Spots with sights A and
        // B,C give "A、B、C"; no names give an empty string.
        fun scenicSpots() = mutableListOf<String>().apply {
          tti.scenicSpoInfo?.forEach { scenicSpoInfo ->
            scenicSpoInfo.sightsInfo?.forEach { sightsInfo ->
              if (sightsInfo.sightsName.isNotEmpty()) add(sightsInfo.sightsName)
            }
          }
        }.let { if (it.isEmpty()) "" else it.joinToString("、") }
        vDestination.text = "景点：" + scenicSpots()


        inputLabelList.clear()
        if (!tti.label.isNullOrEmpty()) {
          // 将json转换为数组
          val type = object : TypeToken<List<String>>() {}.type
          inputLabelList.addAll(fromJson<List<String>>(this.tti.label!!, type).filter { it.isNotEmpty() })
        }
        // With no labels the tag line is blank; otherwise the labels follow the prefix, joined
        // with "，".
        vTag.text = if (inputLabelList.isEmpty()) "" else "标签：" + inputLabelList.joinToString("，")


        if (listener != null) {
          itemView.setOnClickListener {
            listener!!.onGroupTemplateClick(itemView, tti, pos)
          }
        }
      }
    }
  }
}
