/*
 * A city picker screen that returns either a chosen city or a scenic spot to its caller. On create
 * it reads the cached city version, asks the server for the current version and, in parallel,
 * fills the single-page city list from the SharedPreferences cache, refetching and recaching when
 * the server version is newer. Typed input, taps in the list and location updates all route
 * through one selection listener. A chosen city either finishes with a result or, in scenic-spot
 * mode, opens a spot list whose result is relayed back. Each chosen city with a positive id is
 * also pushed to the front of a per-user history of at most nine entries.
 */
package com.android.travelorange.business.search

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.android.travelorange.AMapLocationManager
import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.compatGetColor
import com.android.travelorange.spReadLong
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.setResultAndFinish
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3

import kotlinx.android.synthetic.main.switch_city_activity.*

import java.util.concurrent.TimeUnit

class SwitchCityActivity : BaseActivity() {
    /**
     * These three lists stay null until the first cache read in obtainAllCity completes, and the
     * location callback waits on all three.
     */
    private var mHotCityList: List<CityInfo>? = null
    private var mDbCityList: List<CityInfo>? = null
    private var mHistoryCityList: List<CityInfo>? = null

    /** 记录用户缓存数据版本号 */
    private var lastCityVersion = 0L
    /** 服务器返回的数据版本号，及用户最新缓存数据版本号 */
    private var currCityVersion = 0L
    /** 是否为景点模式。在景点模式下，选择城市请跳转到 [SearchScenicSpotListActivity] 继续选择所需的景点 */
    var isScenicSpotMode = false
    /** 调用此 Activity 的 Action */
    private lateinit var action: String
    /** 是否为搜索多个景点模式 */
    private var multi = false
    /** 记录最大历史城市缓存个数 */
    private val maxHistoryCount = 9
    /** 国内城市历史 */
    private var chinaHistoryList: List<CityInfo> = ArrayList()

    private val searchAdapter = SearchCityAndScenicSpotResultAdapter()
    private lateinit var china: SwitchCityListLayout
    /**
     * Shared by the city list layout and the search result adapter, so taps in either place lead
     * to the same outcome.
     */
    private val itemClickedListener = object : OnCityOrScenicSpotInfoSelectedListener {
        override fun onCitySelected(v: View, cityInfo: CityInfo) {
            if (isScenicSpotMode) {
                // The city goes across as JSON along with the caller's action and the multi flag
                // as a string, and the reply comes back in onActivityResult.
                startActivityForResult(SearchScenicSpotListActivity::class.java, RequestCode.SCENIC_SPOT,
                        arrayOf("belongCity", "action", "multi"),
                        arrayOf(toJson(cityInfo), action, multi.toString()))
            } else {
                setResultAndFinish(cityInfo, null)
            }

        }

        override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
            scenicSpot.pics = null // 不返回 pics 数据
            setResultAndFinish(null, scenicSpot)
        }
    }

    var aMapLocationManager: AMapLocationManager? = null

    private val cityLocationListener = CityLocationClickListener(this)
    /**
     * Rebuilds the city list so it can pick up the new location, but only once all three lists
     * have been loaded.
     */
    val locationCallback = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            logd(this@SwitchCityActivity, "launch position(city) ->${AMapLocationManager.lastCity()}")
            this@SwitchCityActivity.toast("定位完成！你当前在${AMapLocationManager.lastCity()}")

            if (mDbCityList == null || mHistoryCityList == null || mHotCityList == null) return

            china.set(mDbCityList!!, mHistoryCityList!!, mHotCityList!!)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the location manager if one was assigned, unregistering this callback before
        // stopping it.
        aMapLocationManager?.apply {
            unregisterCallback(locationCallback)
            stopLocationAndRelease()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(compatGetColor(R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.switch_city_activity)

        action = intent.getStringExtra("action") ?: ""
        // A missing or empty extra means false, and any text other than a case-insensitive "true"
        // also parses to false.
        isScenicSpotMode = intent.getStringExtra("isScenicSpotMode")?.takeUnless { it.isEmpty() }?.toBoolean() ?: false
        multi = intent.getStringExtra("multi")?.takeUnless { it.isEmpty() }?.toBoolean() ?: false

        // 城市选择
        china = SwitchCityListLayout(this).apply {
            setListener(itemClickedListener)
            this.locationListener = cityLocationListener
        }

        // There is a single page, "国内城市", and it always returns the same china layout instance, so
        // the view is only ever attached to one container.
        vPager.adapter = object : PagerAdapter() {
            val list = listOf("国内城市")

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val vContent = china
                container.addView(vContent)
                return vContent
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any) = view == obj

            override fun getCount(): Int = list.count()
            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }
        }

        // 搜索结果页面
        vSearchResult.apply {
            setOnTouchListener(SearchResultTouchListener(this))
            layoutManager = LinearLayoutManager(context)
            searchAdapter.listener = itemClickedListener
            adapter = searchAdapter
        }
        // Each change to the input reaches this stream through SearchTextWatcher, and the
        // subscriber hides the result list once the debounced text is empty.
        rxSearchEmitter()
                .debounce(700, TimeUnit.MILLISECONDS) // 700毫秒内输入框内容有变化则不执行搜索
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ key ->
                    if (key == null || key.isEmpty()) {
                        vSearchResult.visibility = View.GONE
                    }
                }, SearchErrorConsumer)

        vSubmit.setOnClickListener(SubmitClickListener(this))
        vClear.setOnClickListener { vSearchInput.setText("") }
        vSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            // Result visibility is decided from the text as it was before the edit, while the
            // clear button below follows the text after the edit.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                vSearchResult.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                vClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
            }
        })

        // Both calls below start straight away. The cache read runs first with currCityVersion
        // still 0, and the version request may later trigger a second obtainAllCity.
        lastCityVersion = spReadLong("city", "version2", 0L)
        requestQueryCityVersion()
        obtainAllCity()
    }

    /**
     * rx搜索城市或景点功能 -- 输入监控事件
     */
    private fun rxSearchEmitter(): Observable<CharSequence> {
        // The watcher is added only when the observable is subscribed, and nothing here removes
        // it.
        return Observable.create<CharSequence> { e ->
            vSearchInput.addTextChangedListener(SearchTextWatcher(e))
        }
    }

    /**
     * 请求服务器返回本地缓存版本号
     * 返回 type == 2 的配置项
     */
    private fun requestQueryCityVersion() {
        requester().queryConfigData(2)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {
                    override fun onSuccess(o: List<ConfigInfo>) {
                        // Only the first entry with type 2 counts. If there is none, or its
                        // content is null, nothing happens.
                        val info = o.firstOrNull { it.type == 2 } ?: return
                        info.content?.also {
                            try {
                                // A content value that is not numeric throws
                                // NumberFormatException, which is caught below, so the cached
                                // version and data stay as they are.
                                currCityVersion = it.toLong()
                                // For example, if the cached version is 3 and the server sends
                                // "5", the list is refetched. If it sends "3" or less, the cache
                                // is kept.
                                if(currCityVersion > lastCityVersion) {
                                    logd(this, "服务器景点数据已更新。重新请求 obtainAllCity..")
                                    obtainAllCity()
                                } else {
                                    logd(this, "服务器景点数据已是最新数据")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
    }

    /**
     * 获取全部城市
     */
    private fun obtainAllCity() {
        // The fetch branch runs only after the server version has been parsed and is larger. Once
        // it stores the new version, the recursive call sees the two versions equal and reads from
        // the cache.
        if(currCityVersion > lastCityVersion) { // 版本号已改变，从服务器获取最新数据 -> 缓存数据到本地 -> 递归调用 obtainAllCity 重新理数据
            requester().queryCityList()
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                        override fun onSuccess(o: CityInfo) {
                            // The city list is overwritten before the version is saved, so a
                            // failure between the two writes leaves new content under an old
                            // version and only causes another fetch later.
                            spWrite(this, "city", "content", toJson(o.cityList))
                            if(currCityVersion != 0L) {
                                spWrite(this, "city", "version2", currCityVersion)
                                logd(this, "更新版本信息[$lastCityVersion]->[$currCityVersion]")
                                lastCityVersion = currCityVersion
                            }
                            obtainAllCity()
                        }
                    }.ui(ReqUi().loading(getLayTitle()!!.vLoadingT)))
        } else { // 直接从本地缓存获取数据
            // zip waits for the cached city list, the history and the hot cities. All three are
            // requested with true, meaning domestic, and the combined String is only a placeholder
            // for the consumers.
            Observable.zip(rxQueryDatabaseCity(true), rxQueryHistoryCity(true), rxQueryHotCity(true),
                    Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> {
                              dbCityList, historyCityList, hotCityList ->
                        china.set(dbCityList, historyCityList, hotCityList)
                        mDbCityList = dbCityList
                        mHistoryCityList = historyCityList
                        mHotCityList = hotCityList

                        // 记录国内城市历史记录
                        chinaHistoryList = historyCityList
                        ""
                    }
            ).subscribe(CityListSuccessConsumer, CityListErrorConsumer)
        }
    }

    /**
     * 从本地缓存中查询全部城市数据
     * @param china 国内或国外
     */
    private fun rxQueryDatabaseCity(china: Boolean): Observable<List<CityInfo>> {
        var list: List<CityInfo> = ArrayList()
        // If nothing is cached, an empty list is passed on. The cache is read and parsed when this
        // method is called, not when the observable is subscribed.
        spReadString(this, "city", "content").takeIf { it.isNotEmpty() }?.also {
            list = fromJson(it, object : TypeToken<List<CityInfo>>() {}.type)
        }
        return Observable.create(CityDbSubscribe(china, list))
    }

    /**
     * 采用 sharePreference 实现存储历史访问地址
     */
    private fun rxQueryHistoryCity(china: Boolean): Observable<List<CityInfo>> {
        return Observable.create<List<CityInfo>> {
            // The history key depends on the user, so each signed-in user gets a separate history
            // and guests share the "%" key. For example, user 42 with a domestic city reads
            // "searchHistory[true]#42".
            val key = App.get().currentUser?.userId?.toString() ?: "%" // 用户id 默认为游客 % value
            val text = spReadString(this, "city", "searchHistory[$china]#$key")
            if(text.isNotEmpty()) {
                it.onNext(fromJson(text, object : TypeToken<List<CityInfo>>() {}.type))
            } else {
                it.onNext(mutableListOf<CityInfo>())
            }
            it.onComplete()
        }
    }

    /**
     * 从本地缓存的城市数据中获取热门城市
     * @param china 国内或国外
     */
    private fun rxQueryHotCity(china: Boolean): Observable<List<CityInfo>> {
        // This reads and parses the same "content" cache as rxQueryDatabaseCity, and the hot city
        // selection is left to CityHotSubscribe.
        var list: List<CityInfo> = ArrayList()
        spReadString(this, "city", "content").takeIf { it.isNotEmpty() }?.also {
            list = fromJson(it, object : TypeToken<List<CityInfo>>() {}.type)
        }
        return Observable.create(CityHotSubscribe(china, list))
    }

    /**
     * 将所选的城市结果返回给上一 Activity
     */
    private fun setResultAndFinish(city: CityInfo?, scenicSpot: ScenicSpotInfo?) {
        // Callers must pass a city or a scenic spot. When both are null it throws before anything
        // is written.
        if(city == null && scenicSpot == null) {
            throw NullPointerException("SwitchCityActivity setResultAndFinish result has not set")
        }
        var item: SearchCityAndScenicSpotResultAdapter.Item
        // Only cities with a positive id are recorded. The history entry is filed under whether
        // the city type equals Candy.CHINA, but the earlier entries merged into it come from
        // chinaHistoryList.
        if(city != null && city.id > 0) {
            val isChinaCity = city.type == Candy.CHINA // 判断是否为国内城市
            val list = mutableListOf<CityInfo>().apply { add(city) }
            val key = App.get().currentUser?.userId?.toString() ?: "%" // 用户id 默认为游客 % value

            // 保留第一位为新加入的城市，从现有列表中过滤掉一致的城市记录
            // The chosen city comes first, followed by up to 8 earlier entries with a different
            // id, for at most 9. For example, history [A..I] with E chosen becomes [E, A, B, C, D,
            // F, G, H, I].
            chinaHistoryList.filter { it.id != city.id }
                    .forEach { if(list.size < maxHistoryCount) list.add(it) }
            spWrite(this, "city", "searchHistory[$isChinaCity]#$key", toJson(list))
        }

        // The result item is built for any non-null city, even one with id 0 or less, and holds
        // either the city or the scenic spot, never both.
        item = SearchCityAndScenicSpotResultAdapter.Item()
        if(city != null) {
            item.cityId = city.id
            item.content = city
            item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
        } else if(scenicSpot != null) {
            item.cityId = scenicSpot.cityId
            item.content2 = scenicSpot
            item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT
            item.desc = scenicSpot.description
        }

        // "results" is always a one-element JSON list. When a city is chosen it holds a single
        // null.
        setResultAndFinish(arrayOf("action", "result", "results"),
                           arrayOf(action, toJson(item), toJson(listOf<ScenicSpotInfo?>(scenicSpot))))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or unrelated results are ignored, leaving this screen open.
        if(requestCode == RequestCode.SCENIC_SPOT && resultCode == RESULT_OK) {
            if(!multi) {
                // In single mode the spot JSON is parsed and finished through the path above,
                // which records no history because the city is null.
                data?.getStringExtra("scenicSpot")?.also {
                    val scenicSpot = it.fromJson(it, ScenicSpotInfo::class.java)
                    setResultAndFinish(null, scenicSpot)
                }
            } else {
                // In multi mode the caller's scenicSpots JSON is passed on unchanged as "results",
                // without a "result" item.
                data?.getStringExtra("scenicSpots")?.also {
                    setResultAndFinish(arrayOf("results", "action"), arrayOf(it, action))
                }
            }
        }
    }
}
