/*
 * Lets the user pick a city from a domestic and an international page, or, in scenic spot mode, go
 * on to pick scenic spots, and returns the choice as JSON extras. onCreate reads the options from
 * the intent, builds both list pages in a pager, wires a debounced search stream, then checks the
 * server city version and loads cities from the local database. lastCityVersion (from shared
 * preferences) and currCityVersion (from the server) are shared with CityListObserver: while the
 * server version is newer, the database is treated as empty. A city pick is saved into a per-user
 * search history in shared preferences before the activity finishes.
 */
package com.garbelor.guide.question.business.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.garbelor.guide.question.App
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.RequestCode
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.ConfigInfo
import com.garbelor.guide.question.api.resp.ScenicSpotInfo
import com.garbelor.guide.question.db.CityInfo
import com.garbelor.guide.question.db.CityInfoDao
import com.garbelor.guide.question.dbUser
import com.garbelor.guide.question.fromJson
import com.garbelor.guide.question.logd
import com.garbelor.guide.question.spReadLong
import com.garbelor.guide.question.spWrite
import com.garbelor.guide.question.startActivityForResult
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.toJson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.search_city_activity.*
import java.util.concurrent.TimeUnit

class SearchCityActivity : BaseActivity() {

    /**
     * Returned unchanged in every result and forwarded to the scenic spot list.
     */
    lateinit var action: String
    var isScenicSpotMode: Boolean = false
    var multi: Boolean = false

    lateinit var china: SearchCityListLayout
    lateinit var internation: SearchCityListLayout

    /**
     * Caps both the saved history length and the hot city query, at 9 entries.
     */
    private val maxHistoryCount: Int = 9

    /**
     * Both versions stay 0 until read; rxIsDatabaseEmpty compares them on every load.
     */
    var lastCityVersion: Long = 0
    var currCityVersion: Long = 0

    var currIdx = 0

    /**
     * setResultAndFinish puts a new pick in front of these lists; the China flag of the city picks
     * which list is used.
     */
    var internationHistoryList: List<CityInfo> = mutableListOf()
    var chinaHistoryList: List<CityInfo> = mutableListOf()

    val searchAdapter = SearchCityAndScenicSpotResultAdapter()
    /**
     * One listener is shared by both list pages and the search result adapter, so every selection
     * path ends here.
     */
    private val itemClickedListener = object : OnCityOrScenicSpotInfoSelectedListener {
        override fun onCitySelected(v: View, cityInfo: CityInfo) {
            if (isScenicSpotMode) {
                // The city goes on as JSON, and multi as a string; the spot list's answer comes
                // back through onActivityResult.
                startActivityForResult(this@SearchCityActivity, SearchScenicSpotListActivity::class.java, RequestCode.SCENIC_SPOT,
                        arrayOf("belongCity", "action", "multi"),
                        arrayOf(toJson(cityInfo), action, multi.toString()))
            } else {
                setResultAndFinish(cityInfo, null)
            }
        }

        override fun onScenicSpotSelected(v: View, scenicSpot: ScenicSpotInfo) {
            // Clearing pics leaves them out of the JSON result.
            scenicSpot.pics = null
            setResultAndFinish(null, scenicSpot)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setStatusBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_city_activity)

        action = intent.getStringExtra("action") ?: ""
        // Extras come as strings: null or empty gives false, otherwise String.toBoolean, which is
        // true only for "true" in any letter case.
        isScenicSpotMode = intent.getStringExtra("isScenicSpotMode").let { if (it.isNullOrEmpty()) false else it.toBoolean() }
        multi = intent.getStringExtra("multi").let { if (it.isNullOrEmpty()) false else it.toBoolean() }

        // The two layouts are built once and kept in fields, so the pager re-adds the same
        // instances.
        china = SearchCityListLayout(this).apply { setListener(itemClickedListener) }
        internation = SearchCityListLayout(this).apply { setListener(itemClickedListener) }

        val mPagerAdapter = object : PagerAdapter() {

            val list = listOf("国内", "国际")

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return list.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return list[position]
            }

            // Position 0 is the domestic page and any other position the international one; the
            // view itself is returned as the page key, which is why isViewFromObject compares by
            // equality.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val layout = when (position) {
                    0 -> china
                    else -> internation
                }
                container.addView(layout)
                return layout
            }

            // Only detaches the view; the field keeps it for later re-adding.
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }

        vPager.adapter = mPagerAdapter
        vSmartTab.setViewPager(vPager)

        vSmartTab.setSmartPageChangeListener(PageChangeListener(vPager, this))

        vInput.setOnClickListener(InputClickListener(this))

        vSearchResult.run {
            setOnTouchListener(ResultTouchListener(this))
            layoutManager = android.support.v7.widget.LinearLayoutManager(context)
            searchAdapter.setListener(itemClickedListener)
            adapter = searchAdapter
        }

        // Only text that stays unchanged for 700 ms reaches SearchResultSubscriber, which runs on
        // the main thread.
        rxSearchEmitter()
                .debounce(700, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SearchResultSubscriber(this))


        // requestQueryCityVersion loads lastCityVersion from preferences before obtainAllCity
        // compares it with currCityVersion, which is still 0 at this point.
        requestQueryCityVersion()
        obtainAllCity()
    }

    private fun rxSearchEmitter(): Observable<CharSequence> {
        // The text watcher is attached when the stream is subscribed, and it receives the emitter.
        return Observable.create { e -> vSearchInput.addTextChangedListener(SearchTextWatcher(e)) }
    }

    private fun requestQueryCityVersion() {
        // Falls back to 0 when no version has been stored.
        lastCityVersion = spReadLong("city", "version", 0L)
        ApiServiceImpl.get().queryCityVersion(this, object : SimpleObserver<List<ConfigInfo>, ConfigInfo>() {
            override fun onSuccess(o: List<ConfigInfo>) {
                // Uses the first config entry whose type is 2. A missing entry or null content
                // leaves currCityVersion as it was.
                val version = o.firstOrNull { it.type == 2 }
                if (version == null || version.content == null) return
                // Non-numeric content throws in toLong and is caught before currCityVersion
                // changes. Example: stored 5 with server "7" gives 7 > 5 and a reload; with server
                // "5" only the up-to-date message is logged.
                try {
                    currCityVersion = version.content!!.toLong()
                    if (currCityVersion > lastCityVersion) {
                        logd("服务器景点数据已更新。重新请求 obtainAllCity..")
                        obtainAllCity()
                    } else {
                        logd("服务器景点数据已是最新数据")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * The count query inside rxIsDatabaseEmpty runs at call time on the calling thread;
     * subscribeOn moves only the emission to the io scheduler.
     */
    fun obtainAllCity() {
        rxIsDatabaseEmpty()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ObtainAllCityCallback(this))
    }

    private fun rxIsDatabaseEmpty(): Observable<Boolean> {
        // A newer server version reports the database as empty without querying it.
        return if (currCityVersion > lastCityVersion) {
            Observable.create(EmptyDatabaseEmitter)
        } else {
            // Counts rows with non-null Name and NamePy; a missing database yields -1. Example: 0
            // rows → true, 120 rows → false, no database → -1 < 1 → true.
            val result = (dbUser()?.cityInfoDao?.queryBuilder()
                    ?.where(CityInfoDao.Properties.Name.isNotNull(),
                            CityInfoDao.Properties.NamePy.isNotNull())
                    ?.count() ?: -1) < 1

            Observable.create(DatabaseEmptyEmitter(result))
        }
    }

    fun rxQueryDatabaseCity(china: Boolean): Observable<List<CityInfo>> {
        // The query runs now, not on subscribe. Domestic means Type equals Candy.CHINA and
        // international means any other type, sorted by NamePy; with no database, the result is an
        // empty list.
        val result = dbUser()?.cityInfoDao?.queryBuilder()
                ?.where(CityInfoDao.Properties.Name.isNotNull(),
                        CityInfoDao.Properties.NamePy.isNotNull(),
                        if (china) CityInfoDao.Properties.Type.eq(Candy.CHINA) else CityInfoDao.Properties.Type.notEq(Candy.CHINA)
                )
                ?.orderAsc(CityInfoDao.Properties.NamePy)
                ?.list() ?: mutableListOf<CityInfo>()
        return Observable.create(DatabaseCityEmitter(result))
    }

    fun rxQueryHistoryCity(china: Boolean): Observable<List<CityInfo>> {
        return Observable.create(HistoryCityEmitter(china))
    }

    fun rxQueryHotCity(china: Boolean): Observable<List<CityInfo>> {
        // Same filters plus IsHot equal to the string "2", at most maxHistoryCount rows.
        val result = dbUser()?.cityInfoDao?.queryBuilder()
                ?.where(CityInfoDao.Properties.Name.isNotNull(),
                        CityInfoDao.Properties.NamePy.isNotNull(),
                        CityInfoDao.Properties.IsHot.eq("2"),
                        if (china) CityInfoDao.Properties.Type.eq(Candy.CHINA) else CityInfoDao.Properties.Type.notEq(Candy.CHINA)
                )
                ?.orderAsc(CityInfoDao.Properties.NamePy)
                ?.limit(maxHistoryCount)
                ?.list() ?: mutableListOf<CityInfo>()
        return Observable.create(HotCityEmitter(result))
    }

    fun setResultAndFinish(city: CityInfo?, scenicSpot: ScenicSpotInfo?) {
        // Finishing without any selection is rejected.
        if (city == null && scenicSpot == null) {
            throw NullPointerException("SearchCityActivity setResultAndFinish result has not set")
        } else if (city != null && (city.id ?: 0) > 0) {
            val isChinaCity = city.type != null && city.type == Candy.CHINA
            // The new city goes first, followed by older entries without its id, up to 9 in all.
            // Example: with a full history A..I, picking C gives C,A,B,D..I; picking a new X gives
            // X,A..H and drops I.
            val tempList = mutableListOf(city)
            // The history key is split by China flag and user id, and "%" stands in when no user
            // is logged in.
            val userId = App.get().currentUser?.userId?.toString() ?: "%"
            val oldHistoryList = if (isChinaCity) chinaHistoryList else internationHistoryList
            for (item in oldHistoryList.filter { it.id != city.id }) {
                if (tempList.size < maxHistoryCount) {
                    tempList.add(item)
                } else {
                    break
                }
            }
            spWrite("city", "searchHistory[$isChinaCity]#$userId", toJson(tempList))
        }
        // If both arguments are set, the city wins.
        val item = SearchCityAndScenicSpotResultAdapter.Item().apply {
            if (city != null) {
                cityId = city.id
                content = city
                type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY
            } else if (scenicSpot != null) {
                cityId = scenicSpot.cityId
                content2 = scenicSpot
                type = SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT
                desc = scenicSpot.description
            }
        }
        // "results" always holds a one-element list with scenicSpot, which is null when a city was
        // picked.
        setResultAndFinish(this,
                arrayOf("action", "result", "results"),
                arrayOf(action, App.get().gson().toJson(item), toJson(listOf(scenicSpot))))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful answers from the scenic spot list are handled; anything else leaves this
        // screen open.
        if (requestCode == RequestCode.SCENIC_SPOT && resultCode == Activity.RESULT_OK) {
            if (!multi) {
                // A single spot is parsed and sent back through setResultAndFinish with a null
                // city, so no history is written.
                data?.getStringExtra("scenicSpot")?.let {
                    val info = fromJson(it, ScenicSpotInfo::class.java)
                    setResultAndFinish(null, info)
                }
            } else {
                // In multi mode the "scenicSpots" JSON is passed on unchanged as "results",
                // together with action.
                data?.getStringExtra("scenicSpots")?.let {
                    setResultAndFinish(this,
                            arrayOf("results", "action"),
                            arrayOf(it, action))
                }

            }
        }
    }
}
