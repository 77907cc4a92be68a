/*
 * Shows one day of a trip plan as an editable list: a free-style header row, then one row for each
 * vehicle or scenic-spot entry in the day's TripDailyEntity. TripCreateBasicLayout builds the
 * RecyclerView, passes data to the adapter through set, and reloads it when a matching BusEvent
 * arrives while the layout is attached to a window. The adapter turns vehiclesOrScenicSpots into
 * Item rows in dataList, and its view holders write user edits straight back into those shared
 * entity objects. Add and delete actions change both the entity list and dataList, and free style
 * moves the non-header rows in and out of hiddenItemList. The top-level helpers build height
 * animations that the rows use to expand and collapse.
 */
package com.android.travelorange.business.trip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.text.format.DateUtils.SECOND_IN_MILLIS
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.compatGetColor
import com.android.travelorange.secondsDayTimeInfo
import com.android.travelorange.view.SwitchView
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import jp.wasabeef.recyclerview.animators.FadeInRightAnimator

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The RecyclerView is inflated with a null parent and then added with addView, so its layout
 * params come from this FrameLayout's defaults rather than the inflated root.
 */
@SuppressLint("InflateParams")
class TripCreateBasicLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Built once per layout and reused, so later set calls refresh the same adapter instead of
     * replacing it.
     */
    private val tripTextCreateDetailAdapter = TripTextCreateBasicAdapter()

    /**
     * The day currently shown; handleBusEvent compares its groupDate, so set must have run before
     * a matching event arrives or this lateinit read throws.
     */
    private lateinit var ti: TripDailyEntity

    /**
     * Builds the whole view tree here; the layout has no other child.
     */
    init {
        val vRecycler = LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null) as RecyclerView
        // The list takes focus on every touch, which takes focus away from any EditText row; the
        // listener returns false, so the touch still reaches the list and its rows as usual.
        vRecycler.isFocusableInTouchMode = true
        vRecycler.isFocusable = true
        vRecycler.requestFocus()
        vRecycler.setOnTouchListener { _, _ ->
            vRecycler.requestFocus()
            false
        }

        vRecycler.setBackgroundColor(vRecycler.compatGetColor(R.color.background_gray))
        vRecycler.layoutManager = LinearLayoutManager(context)
        // The adapter keeps this reference so its add menus can scroll to a newly inserted row; it
        // must be assigned before any row's menu is used.
        tripTextCreateDetailAdapter.recyclerView = vRecycler
        vRecycler.adapter = tripTextCreateDetailAdapter
        // New rows fade in from the right when notifyItemInserted is used; a full
        // notifyDataSetChanged skips item animations.
        vRecycler.itemAnimator = FadeInRightAnimator()
        addView(vRecycler)
    }

    /**
     * Keeps the entity for the bus-event date check and hands it to the adapter, which rebuilds
     * every row from it.
     */
    fun set(data: TripDailyEntity) {
        ti = data
        tripTextCreateDetailAdapter.set(data)
    }

    /**
     * Registration follows attachment and is undone in onDetachedFromWindow, so only on-screen
     * layouts get events and a detached layout is not kept by the bus.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so it can rebind the RecyclerView directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        // Only the two listed actions are handled; any other act is ignored.
        when (event.act) {
            Bus.TRIP_TEXT_CREATE_INPUT, Bus.TRIP_TEMPLATE_IMPORT -> {
                // Both actions are expected to carry a TripDailyEntity in obj; anything else makes
                // this cast throw.
                val fresh = event.obj as TripDailyEntity
                // Several day layouts can be attached at once; matching groupDate makes sure only
                // the layout for that same day reloads.
                if (fresh.groupDate == ti.groupDate) {
                    set(fresh)
                }
            }
        }
    }

    /**
     * Row order in dataList is the free header at index 0, then vehicle and scenic rows. The view
     * holders edit the entity objects stored in each Item directly, so they hold no copy of the
     * data.
     */
    class TripTextCreateBasicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Index of the first row after the header, and the place where hidden rows are removed
         * from and put back.
         */
        val OFFSET_HEADER_FREE_STYLE = 1

        /**
         * Set by set() and read by the add, delete and location actions, and by getTripDailyEntity
         * at the end of the file.
         */
        lateinit var tripDailyEntity: TripDailyEntity

        /**
         * A single header Item reused on every set; only its content is swapped, so
         * dataList.remove(free) and dataList.add(free) always refer to the same object.
         */
        val free = Item()

        /**
         * Holds the non-header rows while free style hides them, so they can be put back in the
         * same order.
         */
        val hiddenItemList = mutableListOf<Item>()
        /**
         * The rows actually shown; getItemCount and getItemViewType read it directly.
         */
        val dataList = mutableListOf<Item>()

        lateinit var recyclerView: RecyclerView

        init {
            free.type = Item.TYPE_FREE
        }

        /**
         * Rebuilds dataList from scratch each time, so rows left from an earlier day do not stay;
         * the free-style check runs last, after all rows have been built.
         */
        fun set(data: TripDailyEntity) {
            tripDailyEntity = data

            // 生成varable list

            dataList.clear()
            // free header
            free.content = tripDailyEntity
            // The header row always goes in first, so it sits at position 0.
            dataList.add(free)

            // An empty day gets one VehicleEntity and one ScenicSpotEntity added to the caller's
            // entity itself, so a new day starts with one row of each kind, and the entity keeps
            // them afterwards.
            if (tripDailyEntity.vehiclesOrScenicSpots.isEmpty()) {
                val vehiclesInfo = VehicleEntity()
                tripDailyEntity.vehiclesOrScenicSpots.add(vehiclesInfo)

                val vehicleItem = Item()
                vehicleItem.type = Item.TYPE_VEHICLE
                vehicleItem.content = vehiclesInfo
                dataList.add(vehicleItem)

                val scenicSpotsInfo = ScenicSpotEntity()
                tripDailyEntity.vehiclesOrScenicSpots.add(scenicSpotsInfo)

                val scenicSpotItem = Item()
                scenicSpotItem.type = Item.TYPE_SCENIC_SPOT
                scenicSpotItem.content = scenicSpotsInfo
                dataList.add(scenicSpotItem)
            } else {
                // Keeps the entity list's order; only VehicleEntity and ScenicSpotEntity get rows,
                // and any other element type is skipped without a row.
                tripDailyEntity.vehiclesOrScenicSpots.forEach {
                    when (it) {
                        is VehicleEntity -> Item().apply {
                            type = Item.TYPE_VEHICLE
                            content = it
                            dataList.add(this)
                        }
                        is ScenicSpotEntity -> Item().apply {
                            type = Item.TYPE_SCENIC_SPOT
                            content = it
                            dataList.add(this)
                        }
                    }
                }
            }

            // For a free-style day the built rows move into hiddenItemList and only the header
            // stays. For example, header plus 2 vehicles and 1 scenic spot gives changedSize 3,
            // hidden holds those 3, and dataList ends as the header alone.
            if (tripDailyEntity.isFreeStyle() == 1) {
                dataList.remove(free)
                hiddenItemList.clear()
                hiddenItemList.addAll(dataList)
                // Counted after the header is removed, so it is the number of non-header rows.
                val changedSize = dataList.size
                dataList.clear()
                dataList.add(free)
                // dataList.size is 1 here, so this marks rows 1 to changedSize as removed; the
                // full refresh on the next line follows anyway.
                notifyItemRangeRemoved(dataList.size, changedSize)
            }
            // Runs on every set, whether or not free style is on, so every bound holder rebinds to
            // the new Items.
            notifyDataSetChanged()
        }

        /**
         * Each of the three row types has its own layout; TYPE_UNHANDLED, the default type of a
         * new Item, falls through to the exception.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                Item.TYPE_FREE -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_create_basic_free_style, parent, false)
                    FreeViewHolder(view)
                }
                Item.TYPE_VEHICLE -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_create_basic_vehicle, parent, false)
                    VehicleViewHolder(view)
                }
                Item.TYPE_SCENIC_SPOT -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.trip_create_basic_scenic_spot, parent, false)
                    ScenicSpotViewHolder(view)
                }
                else -> throw IllegalArgumentException("unhandled view type $viewType")
            }
        }

        /**
         * The holder type is chosen by the same getItemViewType as in onCreateViewHolder, so these
         * casts match the holder created for that type.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                Item.TYPE_FREE -> {
                    (holder as FreeViewHolder).refresh(dataList[position], position)
                }
                Item.TYPE_VEHICLE -> {
                    (holder as VehicleViewHolder).refresh(dataList[position], position)
                }
                Item.TYPE_SCENIC_SPOT -> {
                    (holder as ScenicSpotViewHolder).refresh(dataList[position], position)
                }
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemViewType(position: Int): Int {
            return dataList[position].type
        }

        /**
         * Header row with the free-style switch; it shares dataList, free and hiddenItemList with
         * the adapter through inner-class access.
         */
        inner class FreeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@TripTextCreateBasicAdapter
            val vSwitch: SwitchView = itemView.findViewById<SwitchView>(R.id.vSwitch)

            lateinit var data: TripDailyEntity
            var pos = -1

            init {
                // The switch click is handed to FreeStyleToggleListener with this holder.
                vSwitch.setOnClickListener(FreeStyleToggleListener(this))
            }

            /**
             * Toggles the list between header-only and the full list using the view's own selected
             * state. dataList and hiddenItemList change here, but the entity's isFreeStyle value
             * is not touched.
             */
            inner class FreeViewHolderClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    // The selected flag on the clicked view is the only record of which mode the
                    // list is in.
                    v.isSelected = !v.isSelected
                    if (v.isSelected) {
                        // free style keeps only the header visible
                        dataList.remove(free)
                        // Selecting copies the current non-header rows, so any row added or
                        // deleted before the toggle is kept.
                        hiddenItemList.clear()
                        hiddenItemList.addAll(dataList)
                        val changedSize = dataList.size
                        dataList.clear()
                        dataList.add(free)
                        // Rows 1 to changedSize go away; with 3 hidden rows this removes positions
                        // 1, 2 and 3.
                        notifyItemRangeRemoved(OFFSET_HEADER_FREE_STYLE, changedSize)
                    } else {
                        // Unselecting puts the saved rows back directly after the header and
                        // reports that many insertions. hiddenItemList is not cleared, but the
                        // next select clears it before refilling.
                        dataList.addAll(OFFSET_HEADER_FREE_STYLE, hiddenItemList)
                        notifyItemRangeInserted(OFFSET_HEADER_FREE_STYLE, hiddenItemList.size)
                    }
                }
            }

            /**
             * The header Item's content is the TripDailyEntity itself, set in set(), so this cast
             * holds for the header row.
             */
            fun refresh(tripDailyInfo: Item, position: Int) {
                data = tripDailyInfo.content as TripDailyEntity

                pos = position
                // The switch shows the entity's free-style flag; only the value 1 counts as on.
                vSwitch.isOpened = data.isFreeStyle() == 1
            }
        }

        /**
         * Row for one VehicleEntity: vehicle type, start time, start and end locations, a
         * description, an expand toggle and an add/delete menu.
         */
        inner class VehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@TripTextCreateBasicAdapter

            val layExpand: View = itemView.findViewById<View>(R.id.layExpand)
            val vMenu: View = itemView.findViewById<View>(R.id.vMenu)

            val layExpandable: View = itemView.findViewById<View>(R.id.layExpandable)

            val layStartLocation: View = itemView.findViewById<View>(R.id.layStartLocation)
            val vStartLocation: TextView = itemView.findViewById<TextView>(R.id.vStartLocation)

            val layEndLocation: View = itemView.findViewById<View>(R.id.layEndLocation)
            val vEndLocation: TextView = itemView.findViewById<TextView>(R.id.vEndLocation)

            val vDesc: EditText = itemView.findViewById<EditText>(R.id.vDesc)

            /**
             * Set by the animation end callbacks; nothing shown here reads it.
             */
            var isExpand = true

            /**
             * The animation in progress, if any; a new expand or collapse does not start while it
             * runs.
             */
            var anim: ValueAnimator? = null

            val vVehicleType: TripCreateBasicVehicleSelectLayout = itemView.findViewById<TripCreateBasicVehicleSelectLayout>(R.id.vVehicleType)

            val layStartTime: View = itemView.findViewById<View>(R.id.layStartTime)
            val vStartTime: TextView = itemView.findViewById<TextView>(R.id.vStartTime)

            /**
             * Read from layExpandable.measuredHeight on each click, so it is the height from the
             * last layout pass.
             */
            var expandableHeight: Int = 0

            /**
             * The Item and entity for the current bind; the listeners below read these, so they
             * always act on whatever row the holder shows now.
             */
            lateinit var item: Item
            lateinit var vi: VehicleEntity

            /**
             * Adapter position at the last bind, kept up to date by the notifyItemRangeChanged
             * after deletes.
             */
            var pos = -1

            /**
             * Listeners are attached once, when the holder is created; they reach the current data
             * through item and vi, not through values captured here.
             */
            init {
                layExpand.setOnClickListener(VehicleExpandClickListener())
                vMenu.setOnClickListener(VehicleMenuClickListener())

                layStartTime.setOnClickListener(VehicleStartTimeClickListener())

                vVehicleType.setListener(VehicleTypeSelectedListener())

                layStartLocation.setOnClickListener(VehicleStartLocationClickListener())
                layEndLocation.setOnClickListener(VehicleEndLocationClickListener())

                vDesc.addTextChangedListener(VehicleDescWatcher())
            }

            /**
             * Animates layExpandable's height between 0 and its measured height over 350 ms,
             * choosing the direction from layExpand's selected state.
             */
            inner class VehicleExpandClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    // The selected state flips before the running check, so a click while an
                    // animation runs flips it without starting a new one.
                    layExpand.isSelected = !layExpand.isSelected
                    if (anim?.isRunning == true) {
                        return
                    }
                    expandableHeight = layExpandable.measuredHeight
                    // Selected animates the height from 0 up to the measured height. Deselected
                    // animates from the measured height down to 0, and then sets MATCH_PARENT so
                    // the next measure gives the full height again.
                    if (layExpand.isSelected) {
                        anim = createDropAnim(layExpandable, 0, 0, expandableHeight, 350, accelerateDecelerateInterpolator).apply {
                            doOnEnd {
                                isExpand = false
                            }
                            start()
                        }
                    } else {
                        anim = createCollapseAnim(layExpandable, 0, expandableHeight, 0, 350, accelerateDecelerateInterpolator).apply {
                            doOnEnd {
                                isExpand = true
                                // After the collapse reaches 0, the fixed height is replaced by
                                // MATCH_PARENT, so the view goes back to full height at the next
                                // layout.
                                layExpandable.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                                layExpandable.requestLayout()
                            }
                            start()
                        }

                    }
                }
            }

            /**
             * Builds a new PopupMenu on each click. Add is always listed; Delete is listed only
             * while more than one vehicle row exists, so the day always keeps at least one
             * vehicle.
             */
            inner class VehicleMenuClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    PopupMenu(v.context, v).apply {
                        val menuAdd = menu.add(0, Menu.FIRST, Menu.FIRST, v.context.getString(R.string.add))
                        menuAdd.setOnMenuItemClickListener {
                            when (it.itemId) {
                                Menu.FIRST -> {
                                    // The new row goes directly below the tapped one. Its entity,
                                    // however, goes at the end of vehiclesOrScenicSpots, so row
                                    // order and entity-list order can differ until the next set
                                    // rebuilds rows in entity order.
                                    val index = dataList.indexOf(item) + 1
                                    val vehicleInfo = VehicleEntity()
                                    tripDailyEntity.vehiclesOrScenicSpots.add(vehicleInfo)

                                    val newItem = Item()
                                    newItem.type = Item.TYPE_VEHICLE
                                    newItem.content = vehicleInfo

                                    dataList.add(index, newItem)

                                    // Inserts a single row with animation rather than refreshing
                                    // the whole list, and the scroll brings the new row into view.
                                    notifyItemInserted(index)
                                    recyclerView.scrollToPosition(index)

                                    true
                                }
                                else -> false
                            }
                        }
                        // The count is taken from dataList when the menu opens; if free style has
                        // moved rows into hiddenItemList, they are not counted.
                        if (dataList.count { it.type == Item.TYPE_VEHICLE } > 1) {
                            val menuDelete = menu.add(0, Menu.FIRST + 1, Menu.FIRST + 1, v.context.getString(R.string.delete))
                            menuDelete.setOnMenuItemClickListener {
                                when (it.itemId) {
                                    Menu.FIRST + 1 -> {
                                        // The position is taken before removal, since the Item is
                                        // no longer in dataList afterwards.
                                        val position = dataList.indexOf(item)
                                        // Removes the entity from the day's data and the row from
                                        // the list, so both drop the same entry.
                                        tripDailyEntity.vehiclesOrScenicSpots.remove((item.content as VehicleEntity))
                                        dataList.remove(item)

                                        notifyItemRemoved(position)
                                        // Rebinds every row after the removed one, so each
                                        // holder's stored pos matches its new position.
                                        notifyItemRangeChanged(position, dataList.size - position)
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                        show()
                    }
                }
            }

            /**
             * Writes every change straight into the bound entity. Because refresh assigns vi
             * before calling setText, the watcher then writes into the new entity, not the one
             * shown before.
             */
            inner class VehicleDescWatcher : BaseTextWatcher() {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    vi.desc = s.toString()
                }
            }

            /**
             * The picker works in milliseconds while the entity stores seconds. A startTime of
             * 1800 opens the picker at 1,800,000 ms, and a picked time of 1,800,000 ms is stored
             * back as 1800.
             */
            inner class VehicleStartTimeClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    TripDateTimePicker.Builder()
                            .interval(1, 30)
                            .init(vi.startTime * SECOND_IN_MILLIS)
                            .listener(object : TripDateTimePicker.TripDateTimePickerListener {
                                override fun onTripDateTime(time: Long) {
                                    vi.startTime = time / SECOND_IN_MILLIS
                                    // A startTime of 0 means no time is set and shows an empty
                                    // field; any other value is formatted as hours and minutes.
                                    vStartTime.text = if (vi.startTime != 0L) {
                                        vi.startTime.secondsDayTimeInfo("HH:mm")
                                    } else {
                                        ""
                                    }
                                }
                            })
                            .show()
                }
            }

            /**
             * Opens the POI search screen for this vehicle's start point, seeded with the current
             * location and city.
             */
            inner class VehicleStartLocationClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    val request = Request().apply {
                        hint = INPUT_VEHICLE_START_LOCATION
                        // The action string is "startLocation#groupDate#index", where index is
                        // this entity's place in vehiclesOrScenicSpots, not its row position in
                        // the list.
                        action = "startLocation#${tripDailyEntity.groupDate}#${tripDailyEntity.vehiclesOrScenicSpots.indexOf(vi)}"
                        location = vi.startPoiLocation
                        city = vi.startPoiCityName
                    }
                    // The result is not handled here; this holder only builds the request and
                    // starts the screen.
                    TripTemplateEditSearchPoiActivity.start(v.context, request)
                }
            }

            inner class VehicleEndLocationClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    val request = Request().apply {
                        hint = INPUT_VEHICLE_END_LOCATION
                        action = "endLocation#${tripDailyEntity.groupDate}#${tripDailyEntity.vehiclesOrScenicSpots.indexOf(vi)}"
                        location = vi.endPoiLocation
                        city = vi.endPoiCityName
                    }
                    TripTemplateEditSearchPoiActivity.start(v.context, request)
                }
            }

            /**
             * Copies only the id and type of the picked vehicle into the bound entity; the picked
             * object itself is not stored.
             */
            inner class VehicleTypeSelectedListener : TripCreateBasicVehicleSelectLayout.OnVehicleSelectedListener {
                override fun onSelected(item: VehicleEntity) {
                    vi.vehicleId = item.vehicleId
                    vi.vehicleType = item.vehicleType
                }

            }

            /**
             * Binds the holder to a new row; item, vi and pos are assigned before any view is
             * filled, so listeners fired during filling already see the new entity.
             */
            internal fun refresh(i: Item, position: Int) {
                item = i
                vi = i.content as VehicleEntity
                pos = position

                // Marks the stored vehicleId as selected in the vehicle picker.
                vVehicleType.vehicleAdapter.select(vi.vehicleId)
                vStartTime.text = if (vi.startTime != 0L) {
                    vi.startTime.secondsDayTimeInfo("HH:mm")
                } else {
                    ""
                }
                vStartLocation.text = vi.startLocation
                vEndLocation.text = vi.endLocation
                // setText fires VehicleDescWatcher, which writes the same text back into vi.desc.
                vDesc.setText(vi.desc)
            }
        }

        /**
         * Row for one ScenicSpotEntity: start time, description, a tag list of chosen sights, an
         * expand toggle and an add/edit/delete menu.
         */
        inner class ScenicSpotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val adapter get() = this@TripTextCreateBasicAdapter

            val layExpand: View = itemView.findViewById<View>(R.id.layExpand)
            val vMenu: View = itemView.findViewById<View>(R.id.vMenu)

            val layExpandable: View = itemView.findViewById<View>(R.id.layExpandable)

            /**
             * Updated by the animation end callbacks in the same way as in VehicleViewHolder.
             */
            var isExpand = true

            var anim: ValueAnimator? = null

            val vEditScenicSpot: View = itemView.findViewById<View>(R.id.vEditScenicSpot)
            val vAddScenicSpot: View = itemView.findViewById<View>(R.id.vAddScenicSpot)
            val vScenicSpots: TagFlowLayout = itemView.findViewById<TagFlowLayout>(R.id.vScenicSpots)

            val layStartTime: View = itemView.findViewById<View>(R.id.layStartTime)
            val vStartTime: TextView = itemView.findViewById<TextView>(R.id.vStartTime)

            val vDesc: EditText = itemView.findViewById<EditText>(R.id.vDesc)

            /**
             * Taken from layExpandable's measured height at each click.
             */
            var expandableHeight: Int = 0

            lateinit var item: Item
            /**
             * The bound scenic spot; the sights list, tags, menus and watchers all read and write
             * it.
             */
            lateinit var ssi: ScenicSpotEntity

            var pos = -1

            /**
             * All listeners are attached once at creation and read item and ssi when they fire.
             */
            init {
                vDesc.addTextChangedListener(ScenicDescWatcher())

                vEditScenicSpot.setOnClickListener(ScenicEditClickListener(itemView))

                layExpand.setOnClickListener(ScenicExpandClickListener())
                vMenu.setOnClickListener(ScenicMenuClickListener())
                vAddScenicSpot.setOnClickListener(ScenicAddClickListener())

                layStartTime.setOnClickListener(ScenicStartTimeClickListener())
            }

            /**
             * Same toggle as the vehicle row: selected animates 0 to the measured height,
             * deselected animates down to 0, then height returns to MATCH_PARENT; a running
             * animation blocks a new one but not the flip of the selected state.
             */
            inner class ScenicExpandClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    layExpand.isSelected = !layExpand.isSelected
                    if (anim?.isRunning == true) {
                        return
                    }
                    expandableHeight = layExpandable.measuredHeight
                    if (layExpand.isSelected) {
                        anim = createDropAnim(layExpandable, 0, 0, expandableHeight, 350, accelerateDecelerateInterpolator).apply {
                            doOnEnd {
                                isExpand = false
                            }
                            start()
                        }
                    } else {
                        anim = createCollapseAnim(layExpandable, 0, expandableHeight, 0, 350, accelerateDecelerateInterpolator).apply {
                            doOnEnd {
                                isExpand = true
                                layExpandable.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                                layExpandable.requestLayout()
                            }
                            start()
                        }

                    }
                }
            }

            /**
             * Add is always listed; Edit is kept only when the spot has sights; Delete is added
             * only while more than one scenic row exists.
             */
            inner class ScenicMenuClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    PopupMenu(v.context, v).apply {
                        val menuAdd = menu.add(0, Menu.FIRST, Menu.FIRST, v.context.getString(R.string.add))
                        val menuEdit = menu.add(0, Menu.FIRST + 1, Menu.FIRST + 1, v.context.getString(R.string.edit))

                        menuAdd.setOnMenuItemClickListener {
                            when (it.itemId) {
                                Menu.FIRST -> {
                                    // As for vehicles, the row goes directly below this one, while
                                    // the entity is appended at the end of vehiclesOrScenicSpots.
                                    val index = dataList.indexOf(item) + 1
                                    val scenicSpotInfo = ScenicSpotEntity()
                                    tripDailyEntity.vehiclesOrScenicSpots.add(scenicSpotInfo)

                                    val newItem = Item()
                                    newItem.type = Item.TYPE_SCENIC_SPOT
                                    newItem.content = scenicSpotInfo

                                    dataList.add(index, newItem)

                                    notifyItemInserted(index)
                                    recyclerView.scrollToPosition(index)

                                    true
                                }
                                else -> false
                            }
                        }

                        // Whether Edit appears is decided when the menu opens, from whether
                        // ssi.sights is empty.
                        if (ssi.sights.isNotEmpty()) {
                            menuEdit.setOnMenuItemClickListener {
                                when (it.itemId) {
                                    Menu.FIRST + 1 -> {
                                        // Edit consumes the click and does nothing else here.
                                        true
                                    }
                                    else -> false
                                }
                            }
                        } else {
                            // With no sights, the Edit entry added above is taken out again before
                            // the menu shows.
                            menu.removeItem(menuEdit.itemId)
                        }

                        // Keeps at least one scenic row; the count uses dataList only, so rows
                        // hidden by free style are not included.
                        if (dataList.count { it.type == Item.TYPE_SCENIC_SPOT } > 1) {
                            val menuDelete = menu.add(0, Menu.FIRST + 2, Menu.FIRST + 2, v.context.getString(R.string.delete))
                            menuDelete.setOnMenuItemClickListener {
                                when (it.itemId) {
                                    Menu.FIRST + 2 -> {
                                        // The position is read before removal and then used for
                                        // the removal notice and for rebinding the rows below.
                                        val position = dataList.indexOf(item)
                                        tripDailyEntity.vehiclesOrScenicSpots.remove((item.content as ScenicSpotEntity))
                                        dataList.remove(item)

                                        notifyItemRemoved(position)
                                        // Rebinds the rows after the removed one so their stored
                                        // pos values shift down by one.
                                        notifyItemRangeChanged(position, dataList.size - position)
                                        true
                                    }
                                    else -> false
                                }
                            }
                        }
                        show()
                    }
                }
            }

            /**
             * Same seconds/milliseconds conversion as the vehicle start time, applied to
             * ssi.startTime.
             */
            inner class ScenicStartTimeClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    TripDateTimePicker.Builder()
                            .interval(1, 30)
                            .init(ssi.startTime * SECOND_IN_MILLIS)
                            .listener(object : TripDateTimePicker.TripDateTimePickerListener {
                                override fun onTripDateTime(time: Long) {
                                    ssi.startTime = time / SECOND_IN_MILLIS
                                    vStartTime.text = if (ssi.startTime != 0L) {
                                        ssi.startTime.secondsDayTimeInfo("HH:mm")
                                    } else {
                                        ""
                                    }
                                }
                            })
                            .show()
                }
            }

            /**
             * Hands each click to a new ScenicSpotSearchListener, built with the row's root view
             * and this holder.
             */
            inner class ScenicEditClickListener(private val root: View) : View.OnClickListener {
                override fun onClick(v: View) {
                    ScenicSpotSearchListener(root, this@ScenicSpotViewHolder).onClick(v)
                }
            }

            /**
             * Opens the POI search for adding a sight, restricted to this spot's city.
             */
            inner class ScenicAddClickListener : View.OnClickListener {
                override fun onClick(v: View) {
                    val request = Request().apply {
                        hint = INPUT_SCENIC_LOCATION
                        // The action string is "scenicSpots#groupDate#index#id", where index is
                        // the entity's place in vehiclesOrScenicSpots and id comes from
                        // calcMinCustomId.
                        action = "scenicSpots#${tripDailyEntity.groupDate}#${tripDailyEntity.vehiclesOrScenicSpots.indexOf(ssi)}#${calcMinCustomId()}"
                        dailyCity = ssi.city
                    }
                    TripTemplateEditSearchPoiActivity.start(v.context, request)
                }
            }

            /**
             * Writes description edits into ssi as they happen; refresh assigns ssi before
             * setText, so the text lands on the new spot.
             */
            inner class ScenicDescWatcher : BaseTextWatcher() {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    ssi.desc = s.toString()
                }
            }

            /**
             * Turns each sight into a tag; tapping a tag opens a one-item delete menu.
             */
            inner class ScenicSpotTagAdapter(private val holder: ScenicSpotViewHolder, scenicSpotsInfoDataList: List<ScenicSpotEntity.Data>) : TagAdapter<ScenicSpotEntity.Data>(scenicSpotsInfoDataList) {

                @SuppressLint("InflateParams")
                override fun getView(parent: FlowLayout, position: Int, t: ScenicSpotEntity.Data): View {
                    // Inflated with a null parent; TagFlowLayout wraps and lays out the returned
                    // view itself.
                    val tagTextView = LayoutInflater.from(parent.context).inflate(R.layout.trip_create_basic_accommodation_tag_item, null) as TextView
                    tagTextView.text = t.sightsName
                    tagTextView.setOnClickListener {
                        // A bare MenuBuilder with a MenuPopupHelper anchored to the tag shows a
                        // small popup without a PopupMenu.
                        android.support.v7.view.menu.MenuBuilder(it.context).apply {
                            val menuDelete = add(Menu.FIRST, Menu.FIRST, Menu.FIRST, it.context.getString(R.string.delete))

                            menuDelete.setOnMenuItemClickListener {
                                when (it.itemId) {
                                    Menu.FIRST -> {
                                        // Deletes the sight from the entity, then rebuilds the tag
                                        // list so the tag disappears and, if it was the last one,
                                        // the edit button and tag area hide.
                                        ssi.sights.remove(t)
                                        holder.resetTagScenicSpots()

                                        true
                                    }
                                    else -> false
                                }
                            }
                            android.support.v7.view.menu.MenuPopupHelper(holder.itemView.context, this, it).apply {
                                // Asks the popup to show icons for its items.
                                setForceShowIcon(true)
                                show()
                            }
                        }

                    }
                    return tagTextView
                }
            }

            /**
             * Gives a negative id lower than every non-null sightsId that is -1 or less, scanning
             * in list order. For ids 5, -1 and -3 the result goes -1, then -2 after -1, then -4
             * after -3, so -4 is returned.
             */
            fun calcMinCustomId(): Long {
                // With no sights, or only positive or null ids, the result stays -1.
                var nextCustomCityId = -1L

                ssi.sights.filter { it.sightsId != null }.forEach { if (it.sightsId!! <= nextCustomCityId) nextCustomCityId = it.sightsId!! - 1 }

                return nextCustomCityId
            }

            /**
             * Hides both the edit button and the tag area when the spot has no sights, and always
             * builds a new tag adapter so TagFlowLayout redraws from the current list.
             */
            fun resetTagScenicSpots() {
                vEditScenicSpot.visibility = if (ssi.sights.isEmpty()) View.GONE else View.VISIBLE
                vScenicSpots.visibility = if (ssi.sights.isEmpty()) View.GONE else View.VISIBLE

                // The adapter is handed ssi.sights itself, so the tag delete and this adapter work
                // on one list.
                vScenicSpots.adapter = ScenicSpotTagAdapter(this, ssi.sights)
            }

            /**
             * Binds the holder to a new scenic row; item and ssi are set first, so the description
             * watcher and the tag adapter use the new entity.
             */
            fun refresh(i: Item, position: Int) {
                item = i
                ssi = i.content as ScenicSpotEntity

                pos = position

                vStartTime.text = if (ssi.startTime != 0L) {
                    ssi.startTime.secondsDayTimeInfo("HH:mm")
                } else {
                    ""
                }
                // Fires ScenicDescWatcher, which copies the same text back into ssi.desc.
                vDesc.setText(ssi.desc)

                // Rebuilds the tags and sets the edit button's visibility for this spot's sights.
                resetTagScenicSpots()
            }
        }

        /**
         * One list row: type picks the holder and layout, and content holds the TripDailyEntity,
         * VehicleEntity or ScenicSpotEntity it shows.
         */
        class Item {
            companion object {
                /**
                 * The default type of a new Item; onCreateViewHolder throws for it, so every Item
                 * placed in dataList needs a real type.
                 */
                internal val TYPE_UNHANDLED = 0
                internal var TYPE_FREE = 1
                internal var TYPE_VEHICLE = 2
                internal var TYPE_SCENIC_SPOT = 3
            }

            internal var type = TYPE_UNHANDLED
            /**
             * Its runtime type must match type, because each holder's refresh casts it to the
             * entity class for its row kind.
             */
            internal var content: Any? = null
        }

    }

}

/**
 * Reads the adapter's current day; it throws if set has not run yet, because tripDailyEntity is
 * lateinit.
 */
fun getTripDailyEntity(adapter: TripCreateBasicLayout.TripTextCreateBasicAdapter) = adapter.tripDailyEntity

/**
 * One interpolator instance shared by every expand and collapse animation.
 */
val accelerateDecelerateInterpolator = AccelerateDecelerateInterpolator()

/**
 * Returns an unstarted ValueAnimator that steps the view's layout height from from to to over
 * duration ms; the caller adds end actions and starts it.
 */
fun createDropAnim(view: View, startDelay: Int, from: Int, to: Int, duration: Long, interpolator: TimeInterpolator): ValueAnimator =
        ValueAnimator.ofInt(from, to).setDuration(duration).also {
            it.startDelay = startDelay.toLong()
            it.interpolator = interpolator
            // Each frame writes the height into the existing layout params and asks for a new
            // layout, so the view must already have layout params.
            it.addUpdateListener { a ->
                view.layoutParams.height = a.animatedValue as Int
                view.requestLayout()
            }
        }

/**
 * Same builder as createDropAnim; only the from and to values decide whether the height grows or
 * shrinks.
 */
fun createCollapseAnim(view: View, startDelay: Int, from: Int, to: Int, duration: Long, interpolator: TimeInterpolator) =
        createDropAnim(view, startDelay, from, to, duration, interpolator)

/**
 * Runs action once the animator ends; Animator also calls onAnimationEnd after a cancel, so the
 * action runs then too.
 */
fun Animator.doOnEnd(action: (Animator) -> Unit) = addListener(object : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = action(animation)
})
