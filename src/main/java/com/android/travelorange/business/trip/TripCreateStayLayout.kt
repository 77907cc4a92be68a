/*
 * Edits the hotel part of one trip day (the hotels field of a TripDailyEntity): a place name, a
 * remark and a picture grid. Call init first, since it creates the picture adapter that set fills.
 * Then call set before the user touches anything, because the click and text listeners read ti.
 * Remark edits, picture changes and the clear button write back into ti.hotels. While the view is
 * attached, EventBus events for this day's groupDate replace the place, or the whole day, and
 * refresh both the views and the entity.
 */
package com.android.travelorange.business.trip

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v7.widget.GridLayoutManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.android.travelorange.Bus
import com.android.travelorange.BusEvent
import com.android.travelorange.RequestCode
import com.android.travelorange.api.resp.StayInfo
import com.android.travelorange.business.search.SearchStayAddressActivity
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.startActivityForResult
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.PictureEntityAdapter2
import com.android.travelorange.view.SpaceItemDecoration
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import kotlinx.android.synthetic.main.trip_create_stay.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 编辑行程 - 添加酒店
 */
class TripCreateStayLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : LinearLayout(context, attributeSet) {
    //当日行程
    private lateinit var ti: TripDailyEntity
    //图片适配器
    private lateinit var pictureEntityAdapter2: PictureEntityAdapter2
    /**
     * These listeners read ti only when they fire, so set must have run before any click or
     * typing, or the lateinit access throws.
     */
    init {
        //初始化View
        LayoutInflater.from(context).inflate(R.layout.trip_create_stay, this)
        //添加Ripple背景效果
        if (Build.VERSION.SDK_INT >= 21) {
            setBackgroundResource(R.drawable.b_black_ripple)
        }
        // The day's groupDate goes out as a string under "flag". The chosen place comes back as a
        // BusEvent whose obj2 carries that same string.
        vStayAddress.setOnClickListener {
            //跳转至 搜索地点 界面
            startActivityForResult(SearchStayAddressActivity::class.java, RequestCode.SEARCH_STAY_ADDRESS, arrayOf("flag"), arrayOf(ti.groupDate.toString()))
        }
        // Clearing empties the three views and also the day's hotel data in memory.
        vInputClear.setOnClickListener {
            vStayAddress.text = ""
            pictureEntityAdapter2.clear()
            vStayRemark.text.clear()
            ti.hotels.clear()
        }
        // This runs on every change, including the setText calls in set and handleBusEvent, so
        // ti.hotels.desc always follows the remark field.
        vStayRemark.addTextChangedListener(object : BaseTextWatcher() { override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { ti.hotels.desc = s.toString() } })
        // Returning false hides the keyboard but still lets the view handle the touch.
        layScroll.setOnTouchListener { _, _ ->
            layScroll.hideSoftKeyboard()
            false
        }
    }

    /**
     * Starts the grid with an empty list, so the view works before any day is bound.
     */
    fun init(iwHelper: ImageWatcherHelper) {
        //初始化图片排版样式
        vRecycler.setOnTouchListener { _, _ ->
            vRecycler.hideSoftKeyboard()
            false
        }
        vRecycler.layoutManager = GridLayoutManager(vRecycler.context, 3)
        vRecycler.itemAnimator = ScaleInAnimator()
        vRecycler.addItemDecoration(SpaceItemDecoration(vRecycler.context).setSpace(6f))
        pictureEntityAdapter2 = PictureEntityAdapter2(iwHelper)
        vRecycler.adapter = pictureEntityAdapter2
        pictureEntityAdapter2.set(ArrayList())
    }

    /**
     * pictureUriList is built only when it is null. For example, a hotelImage of ["a","b"] gives
     * two PictureEntity items with those URIs. Later calls reuse the list already built.
     */
    fun set(data: TripDailyEntity){
        ti = data
        //初始化赋值
        val stay = ti.hotels
        vStayAddress.text = stay.hotelName
        vStayRemark.setText(stay.desc)
        if(stay.pictureUriList == null){
            stay.pictureUriList = ArrayList()
            if(stay.hotelImage.isNotEmpty()){
                val hotelImage = stay.hotelImage
                val type = object : TypeToken<List<String>>(){}.type
                val pictureList: List<String> = stay.fromJson(hotelImage, type)
                for (pathUrl in pictureList) {
                    val picture = PictureEntity()
                    picture.uri = Uri.parse(pathUrl)
                    stay.pictureUriList!!.add(picture)
                }
            }
        }
        // The listener is replaced on each set. Only non-empty items are kept, and they go into a
        // new list on the current ti.
        pictureEntityAdapter2.setOnItemStateChangedListener(object : PictureEntityAdapter2.OnItemStateChangedListener() {
            override fun onItemStateChanged(adapterFinalList: List<PictureEntity>) {
                val realList: ArrayList<PictureEntity> = ArrayList()
                realList.addAll(adapterFinalList.filter{ !it.isEmpty() })
                ti.hotels.pictureUriList = realList
            }

        })
        pictureEntityAdapter2.set(stay.pictureUriList!!)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration follows attachment, so only views on screen receive place and template
        // events.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * obj2 is parsed as a Long and compared with this day's groupDate. For example, "20" only
     * matches the day whose groupDate is 20. Empty strings are skipped before parsing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun handleBusEvent(event: BusEvent) {
        //处理EventBus事件分发
        if (event.act == Bus.TRIP_TEXT_CREATE_SEARCH_STAY_ADDRESS && !(event.obj2 as String).isEmpty() && (event.obj2 as String).toLong() == ti.groupDate) {
            val stayInfo = event.obj as StayInfo
            //添加地点名称
            vStayAddress.text = stayInfo.hotelName
            //刷新图片数据
            val pictureList = ArrayList<PictureEntity>()
            val stayImages = stayInfo.hotelImages
            if (stayImages != null && !stayImages.isEmpty()) {
                val type = object : TypeToken<List<String>>() {}.type
                val urlList: List<String> = fromJson(stayImages, type)
                for (url in urlList) {
                    val picture = PictureEntity()
                    picture.uri = Uri.parse(url)
                    pictureList.add(picture)
                }
            }
            // The grid shows the new place's pictures, built from its JSON image list, or an empty
            // grid if there is none.
            pictureEntityAdapter2.set(pictureList)
            //添加描述
            vStayRemark.setText(stayInfo.desc)
            //真实数据刷新到内存的DailyEntity实体中
            val stay = ti.hotels
            // Null fields from the result are stored as empty strings.
            stay.hotelName = stayInfo.hotelName ?: ""
            stay.hotelImage = stayInfo.hotelImages ?: ""
            stay.desc = stayInfo.desc ?: ""
        } else if (event.act == Bus.TRIP_TEMPLATE_IMPORT && (event.obj as TripDailyEntity).groupDate == ti.groupDate) {
            // An imported template for this day replaces the whole entity, and set rebinds every
            // view from it.
            ti = event.obj as TripDailyEntity
            set(ti)
        }
    }
}
