/*
 * Activity where the user picks a domestic or international city, or a scenic spot, and the choice
 * is returned to the calling screen. Two pager pages show city lists built from a JSON cache in
 * shared preferences. The cache is downloaded again when the server reports a newer city version.
 * Each chosen city is saved into a per-user, per-region history. In scenic-spot mode, tapping a
 * city opens a spot-list screen, and that screen's answer is passed back through onActivityResult.
 */
package com.android.travelorange.business.search

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.App
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.compatGetColor
import com.android.travelorange.fromJson
import com.android.travelorange.logd
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.spReadLong
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.ConfigInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.search_city_activity.*

/**
 * 选择城市或者景点的界面
 */
class SearchCityActivity : BaseActivity() {

  // Parsed from the content of the server's type-2 config entry. It stays 0 until that response
  // arrives, so the first obtainAllCity call reads from the cache.
  private var currCityVersion = 0L // 当前城市数据版本
  // Read from the "version2" preference in onCreate, defaulting to 0. It is raised to
  // currCityVersion after a successful download, which keeps the next obtainAllCity call on the
  // cache branch.
  private var lastCityVersion = 0L // 缓存的城市数据版本
  // The newly chosen city is placed first, so at most 8 older entries are kept behind it.
  private val maxHistoryCount = 9 // 历史记录最多 9 个
  // Filled by the international zip in obtainAllCity. It is the base list when a new international
  // choice is written to history.
  private var internationHistoryList: List<CityInfo> = ArrayList() // 最新的国际 历史记录列表
  private var chinaHistoryList: List<CityInfo> = ArrayList() // 最新的国内 历史记录列表
  // Sent back in every result. It is "" when the extra is missing.
  private lateinit var action: String
  // When true, tapping a city opens SearchScenicSpotListActivity instead of returning the city.
  internal var isScenicSpotMode = false
  // Forwarded to the spot-list screen. It also decides whether onActivityResult reads "scenicSpot"
  // or "scenicSpots".
  private var multi = false
  internal var currIdx = 0
  private lateinit var china: SearchCityListLayout
  private lateinit var internation: SearchCityListLayout
  internal val searchAdapter = SearchCityAndScenicSpotResultAdapter()

  // Shared by both city pages and the search result adapter, so every tap ends up in the same two
  // paths.
  private val itemClickedListener = object : OnCityOrScenicSpotInfoSelectedListener{
    override fun onCitySelected(v: View, cityInfo: CityInfo) {
      if (isScenicSpotMode) {
        // Extras are passed as strings, with the city as JSON. The answer comes back to
        // onActivityResult under RequestCode.SCENIC_SPOT.
        startActivityForResult(SearchScenicSpotListActivity::class.java,
                RequestCode.SCENIC_SPOT,
                arrayOf("belongCity", "action", "multi"),
                arrayOf(toJson(cityInfo), action, multi.toString()))
      } else {
        setResultAndFinish(cityInfo, null)
      }
    }

    override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
      // With pics set to null, the image field is left out of the JSON result.
      scenicSpot.pics = null // 清空景点图片字段
      setResultAndFinish(null, scenicSpot)
    }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    setStatusBackgroundColor(compatGetColor(R.color.colorPrimary))
    super.onCreate(savedInstanceState)
    setContentView(R.layout.search_city_activity)
    // Every extra is read as a string. A missing or empty flag counts as false, otherwise
    // Boolean.parseBoolean decides.
    action = intent.getStringExtra("action") ?: ""
    (intent.getStringExtra("isScenicSpotMode") ?: "").let { s ->
      isScenicSpotMode = if (s.isEmpty()) false else java.lang.Boolean.parseBoolean(intent.getStringExtra("isScenicSpotMode"))
    }
    (intent.getStringExtra("multi") ?: "").let { s ->
      multi = if (s.isEmpty()) false else java.lang.Boolean.parseBoolean(intent.getStringExtra("multi"))
    }
    china = SearchCityListLayout(this).apply {
      setListener(itemClickedListener)
    }
    internation = SearchCityListLayout(this).apply {
      setListener(itemClickedListener)
    }
    // Position 0 is the domestic page and position 1 is the international page. The two layouts
    // are created once, so instantiateItem always re-adds the same instance.
    vPager.adapter = object: PagerAdapter() {
      val list = listOf("国内城市", "国际城市")

      override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = if (position == 0) china else internation
        container.addView(view)
        return view
      }

      override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
      }

      // Identity check, because instantiateItem returns the view itself as the key.
      override fun isViewFromObject(view: View, obj: Any) = (view == obj)

      override fun getCount() = list.size

      override fun getPageTitle(position: Int) = list[position]
    }
    // 设置 标签控件
    vSmartTab.setViewPager(vPager)
    // 设置分页变更监听器
    vSmartTab.setSmartPageChangeListener(ViewPagerPageChangeListener(vPager, this))
    // 设置搜索结果
    vSearchResult.apply {
      setOnTouchListener(SearchResultTouchListener(vSearchResult))
      layoutManager = LinearLayoutManager(context)
      searchAdapter.listener = itemClickedListener
      adapter = searchAdapter
    }
    // 设置搜索输入框
    rxSearchEmitter()
            .debounce(700, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ key ->
              (key ?: "").let {
                // After a 700 ms pause in typing, an empty key hides the result list. A non-empty
                // key does nothing in this subscriber.
                if (it.isEmpty()) {
                  vSearchResult.visibility = View.GONE
                }
              }
            }, SearchErrorConsumer)
    vSubmit.setOnClickListener(SubmitClickListener(this@SearchCityActivity))
    vClear.setOnClickListener { vSearchInput.setText("") }
    // Runs on every keystroke, without debounce. It toggles the result list and the clear button
    // right away.
    vSearchInput.addTextChangedListener(object: TextWatcher {
      override fun afterTextChanged(s: Editable?) {}

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        vSearchResult.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
        vClear.visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
      }
    })
    lastCityVersion = spReadLong("city", "version2", 0L)
    // Order matters: the version request is asynchronous, so obtainAllCity first renders from the
    // cache. The request's success handler calls obtainAllCity again only if the server version is
    // newer.
    requestQueryCityVersion()
    obtainAllCity()
  }

  // Each subscription attaches one more SearchTextWatcher to the input. That watcher feeds text
  // into the emitter.
  private fun rxSearchEmitter(): Observable<CharSequence> {
    return Observable.create { emitter ->
      vSearchInput.addTextChangedListener(SearchTextWatcher(emitter))
    }
  }

  /**
   * 查询服务器城市版本
   */
  @SuppressLint("CheckResult")
  private fun requestQueryCityVersion() {
    // Takes the first config entry of type 2 and parses its content as a long. Example: cached
    // version 5, server content "7", so 7 > 5 and the cities are downloaded. Non-numeric content
    // throws inside the try, is printed, and leaves the version unchanged.
    requestSchedulers(requester().queryConfigData(2))
            .attach(this@SearchCityActivity)
            .subscribe(object : SimpleObserver<List<ConfigInfo>, List<ConfigInfo>>() {
              override fun onSuccess(o: List<ConfigInfo>) {
                (o.firstOrNull { it.type == 2 })?.let { info ->
                  try {
                    info.content?.let { content ->
                      currCityVersion = content.toLong()
                      if (currCityVersion > lastCityVersion) {
                        logd("服务器景点数据已更新。重新请求 obtainAllCity..")
                        obtainAllCity() // 城市数据已更新。
                      } else {
                        logd("服务器景点数据已是最新数据")
                      }
                    }
                  } catch (e: Exception) {
                    e.printStackTrace()
                  }
                }
              }
            })
  }

  /**
   * 从缓存或者服务端获取所有城市
   */
  private fun obtainAllCity() {
    // Download branch. After the list is stored it calls itself again. Because lastCityVersion now
    // equals currCityVersion, that second call builds the pages from the fresh cache.
    if (currCityVersion > lastCityVersion) { // 需要从服务端获取所有城市
      requestSchedulers(requester().queryCityList())
              .attach(this@SearchCityActivity)
              .subscribe(object : SimpleObserver<CityInfo, CityInfo>() {
                override fun onSuccess(o: CityInfo) {
                  // Both rxQueryDatabaseCity and rxQueryHotCity parse this same "content" string.
                  spWrite("city", "content", toJson(o.cityList))
                  // The version is saved only when it is nonzero.
                  if (currCityVersion != 0L) {
                    spWrite("city", "version2", currCityVersion)
                    logd("更新版本信息[$lastCityVersion]->[$currCityVersion]")
                    lastCityVersion = currCityVersion
                  }
                  obtainAllCity()
                }
              }.ui(ReqUi().loading(layTitle!!.vLoadingT)))
    } else { // 可以使用本地缓存
      // zip waits for all three single-shot lists, then fills the page and keeps the history list.
      // The "" result is only a placeholder. The domestic and international zips run
      // independently.
      Observable
              .zip(rxQueryDatabaseCity(true),
                      rxQueryHistoryCity(true),
                      rxQueryHotCity(true),

                      Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> { dbCityList, historyCityList, hotCityList ->
                        china.set(true, dbCityList, historyCityList, hotCityList)
                        chinaHistoryList = historyCityList
                        ""
                      })
              .subscribe(CityListSuccessConsumer, CityListErrorConsumer)
      Observable
              .zip(rxQueryDatabaseCity(false),
                      rxQueryHistoryCity(false),
                      rxQueryHotCity(false),
                      Function3<List<CityInfo>, List<CityInfo>, List<CityInfo>, String> { dbCityList, historyCityList, hotCityList ->
                        internation.set(false, dbCityList, historyCityList, hotCityList)
                        internationHistoryList = historyCityList
                        ""
                      })
              .subscribe(CityListSuccessConsumer, CityListErrorConsumer)
    }
  }

  /**
   * 查询国内或者国际的城市列表
   */
  private fun rxQueryDatabaseCity(china: Boolean): Observable<List<CityInfo>> {
    // The cache string is read and parsed when the Observable is built, not when it is subscribed.
    // An empty string yields an empty list. The china flag and the list go to CityDbSubscribe.
    return Observable.create(CityDbSubscribe(china, spReadString("city", "content").let {
      if (it.isEmpty())
        ArrayList<CityInfo>()
      else
        fromJson<List<CityInfo>>(it, DatabaseCityTypeToken().type)
    }))
  }

  /**
   * 查询国内或者国际的历史城市记录列表
   */
  private fun rxQueryHistoryCity(china: Boolean): Observable<List<CityInfo>> {
    return Observable.create { e ->
      val userID = App.get().currentUser?.userId?.toString() ?: "%"
      // Key example: "searchHistory[true]#42" is domestic history for user 42. An empty string
      // emits an empty list.
      spReadString("city", "searchHistory[$china]#$userID").apply {
        if (length > 0) {
          e.onNext(this@SearchCityActivity.fromJson(this, HistoryCityTypeToken().type))
        } else {
          e.onNext(ArrayList())
        }
      }
      // Completing after the single emission lets zip finish.
      e.onComplete()
    }
  }

  /**
   * 查询国内或者国际的热门城市列表
   */
  private fun rxQueryHotCity(china: Boolean): Observable<List<CityInfo>> {
    // Parses the same cached JSON as rxQueryDatabaseCity and hands it to CityHotSubscribe with the
    // china flag.
    return Observable.create(CityHotSubscribe(china, spReadString("city", "content").let {
      if (it.isEmpty())
        ArrayList<CityInfo>()
      else
        fromJson<List<CityInfo>>(it, HotCityTypeToken().type)
    }))
  }

  private fun setResultAndFinish(city: CityInfo?, scenicSpot: ScenicSpotInfo?) {
    // At least one of city or scenicSpot must be given. Otherwise this throws.
    if (city == null && scenicSpot == null) {
      throw NullPointerException("SearchCityActivity setResultAndFinish result has not set")
    }
    // 选择了城市。更新历史记录
    city?.takeIf { it.id > 0L }?.apply {
      // The same CHINA comparison picks both the in-memory list and the preference key, so the two
      // stay paired.
      val nowIsChinaHistory = type == Candy.CHINA
      val history = arrayListOf(this)
      val userID = App.get().currentUser?.userId?.toString() ?: "%"
      (if (nowIsChinaHistory) chinaHistoryList else internationHistoryList).filter { it.id != this.id }.forEach {
        if (history.size < maxHistoryCount) { // 至多 9 个
          history.add(it)
        }
      }
      this@SearchCityActivity.spWrite("city", "searchHistory[$nowIsChinaHistory]#$userID", this@SearchCityActivity.toJson(history))
    }
    // 发送选择结果
    val item = SearchCityAndScenicSpotResultAdapter.Item()
    // City takes precedence. The callers here never pass both.
    when {
      city != null -> {
        item.cityId = city.id
        item.content = city
        item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
      }
      scenicSpot != null -> {
        item.cityId = scenicSpot.cityId
        item.content2 = scenicSpot
        item.type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT
        item.desc = scenicSpot.description
      }
    }
    // "results" always holds a one-element list. When a city was chosen, that element is null.
    setResultAndFinish(arrayOf("action", "result", "results"),
            arrayOf(action, toJson(item), toJson(listOf(scenicSpot))))
  }

  @SuppressLint("CheckResult")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only an OK answer from the spot-list screen is handled. Cancels and other request codes fall
    // through.
    if (requestCode == RequestCode.SCENIC_SPOT && resultCode == Activity.RESULT_OK) {
      // 在景点选择界面选择了/多个景点。现在传递到上级界面
      if (!multi) { // 单选
        // Single choice: the spot is parsed and sent through setResultAndFinish. History is
        // skipped there because city is null.
        data?.getStringExtra("scenicSpot")?.let { result ->
          result.fromJson(result, ScenicSpotInfo::class.java).let {
            setResultAndFinish(null, it)
          }
        }
      } else { // 多选
        // Multiple choice: the JSON string is forwarded unchanged, with no parsing and no history
        // update.
        data?.getStringExtra("scenicSpots")?.let { results ->
          setResultAndFinish(arrayOf("results", "action"),
                  arrayOf(results, action))
        }
      }
    }
  }

  /**
   * 历史记录城市类型令牌
   */
  private class HistoryCityTypeToken : TypeToken<List<CityInfo>>()

  /**
   * 数据库城市类型令牌
   */
  private class DatabaseCityTypeToken : TypeToken<List<CityInfo>>()

  /**
   * 热点城市类型令牌
   */
  private class HotCityTypeToken : TypeToken<List<CityInfo>>()

}
