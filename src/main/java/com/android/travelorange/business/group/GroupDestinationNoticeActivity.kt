/*
 * Lets the user edit one destination notice per city for a list of cities and scenic spots passed
 * in as JSON, then returns that list carrying the notices. onCreate parses the "destinationList"
 * extra and folds its items into tempEntityList, with scenic spots taking their city's id and
 * name. It shows each entry as an editable page in vPager, with tabs from vSmartTab. Entries with
 * no notice are filled by queryDestinationInfoByCityId, after which the pager is told to rebuild
 * its pages. The menu button copies each entry's text back onto the items with the same city id
 * and finishes with the list as JSON.
 */
package com.android.travelorange.business.group

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.android.travelorange.BaseActivity
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.CityInfo
import com.android.travelorange.api.resp.DestinationInfo
import com.android.travelorange.api.resp.ScenicSpotInfo
import com.android.travelorange.business.search.SearchCityAndScenicSpotResultAdapter
import com.android.travelorange.fromJson
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.toJson
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.group_destination_notice_activity.*

class GroupDestinationNoticeActivity : BaseActivity() {
    // Parsed items; this same list is sent back as the result once its desc fields are overwritten
    // from tempEntityList.
    private lateinit var destinationNoticeInfoList: List<SearchCityAndScenicSpotResultAdapter.Item>
    // One entry per page: the pager's count, titles and text all read from it and edits write into
    // it, so its order is the page order.
    private val tempEntityList = mutableListOf<DestinationNoticeEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_destination_notice_activity)

        layTitle?.vMenu?.setOnClickListener {
            // A scenic spot's desc comes from its city's entry, so items sharing a city id leave
            // with the same notice.
            destinationNoticeInfoList.forEach {
                when {
                    it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY -> {
                        val info: CityInfo? = it.content
                        it.desc = tempEntityList.find { entity -> entity.cityId == info!!.id }!!.desc
                    }
                    it.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT -> {
                        val info: ScenicSpotInfo? = it.content2
                        it.desc = tempEntityList.find { entity -> entity.cityId == info!!.cityId }!!.desc
                    }
                }
            }

            setResultAndFinish(arrayOf("descriptions"), arrayOf(toJson(destinationNoticeInfoList)))
        }

        // Keeps up to five pages on each side of the current one alive, so their EditTexts and
        // watchers are not rebuilt on each swipe.
        vPager.offscreenPageLimit = 5
        vPager.adapter = object : PagerAdapter() {
            // Number of pages still to be reported as POSITION_NONE after the latest
            // notifyDataSetChanged.
            var childCount: Int = 0

            override fun notifyDataSetChanged() {
                // Counting live children before the super call lets getItemPosition, which the
                // pager calls once per live page, mark every one of them; for example, three live
                // pages give three POSITION_NONE answers and all three are rebuilt.
                childCount = vPager.childCount
                super.notifyDataSetChanged()
            }

            // Reports the current pages as gone so they are rebuilt after a data change
            override fun getItemPosition(obj: Any): Int {
                if (childCount > 0) {
                    childCount--
                    return PagerAdapter.POSITION_NONE
                }
                return super.getItemPosition(obj)
            }

            @SuppressLint("RtlHardcoded")
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val editText: EditText = LayoutInflater.from(container.context)
                        .inflate(R.layout.vertical_edittext, container, false) as EditText

                editText.apply {
                    hint = "请输入目的地须知"
                    textSize = 17f
                    gravity = (Gravity.LEFT or Gravity.TOP)
                    setBackgroundColor(0xffffffff.toInt())
                    setTextColor(0xff1f1f1f.toInt())

                    // The position indexes tempEntityList directly, and the text is set before the
                    // watcher is attached, so loading it writes nothing back.
                    val item = tempEntityList[position]
                    setText(item.desc)
                    setHintTextColor(0xffaaaaaa.toInt())

                    val padding = container.context.resources.getDimensionPixelSize(R.dimen.edge)
                    setPadding(padding, padding, padding, padding)
                }

                container.addView(editText)
                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    // Each change stores the whole text in this page's entry, so the entry holds
                    // what the field shows.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        tempEntityList[position].desc = editText.text.toString()
                    }
                })
                return editText
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            override fun getCount(): Int {
                return tempEntityList.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                val name = tempEntityList[position].name
                return if (name != null) name else ""
            }
        }

        // Parsed after the adapter is attached, so the pager has zero pages until
        // notifyDataSetChanged below.
        destinationNoticeInfoList = vPager.fromJson(
                intent.getStringExtra("destinationList"),
                object : TypeToken<List<SearchCityAndScenicSpotResultAdapter.Item>>() {}.type
        )

        for (item in destinationNoticeInfoList) {
            val info = DestinationNoticeEntity()
            if (item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_CITY) {
                info.cityId = item.content!!.id
                info.name = item.content!!.name
                info.desc = item.desc
            } else if (item.type == SearchCityAndScenicSpotResultAdapter.Item.TYPE_SCENIC_SPOT) {
                info.cityId = item.content2!!.cityId
                info.name = item.content2!!.cityName
                info.desc = item.desc
            }

            // contains relies on DestinationNoticeEntity's equals, so repeats are dropped only as
            // far as that treats entries as equal.
            if (!tempEntityList.contains(info)) {
                tempEntityList.add(info)
            }
        }

        vPager.adapter?.notifyDataSetChanged()
        // Attached once the data is in, so the tabs take their titles from getPageTitle for every
        // entry.
        vSmartTab.setViewPager(vPager)

        // Only entries without a notice and with a positive city id are queried, one request each;
        // the captured index ties each reply to its own entry.
        tempEntityList.indices
                .filter { tempEntityList[it].desc == null && tempEntityList[it].cityId!! > 0 }
                .forEach { index ->

                    requester()
                            .queryDestinationInfoByCityId(tempEntityList[index].cityId!!)
                            .requestSchedulers()
                            .attach(this)
                            .subscribe(object : SimpleObserver<List<DestinationInfo>, DestinationInfo>() {
                                override fun onSuccess(info: List<DestinationInfo>) {
                                    // A notice typed while the query was running is kept.
                                    if (tempEntityList[index].desc != null) {
                                        return
                                    }
                                    // Province text is preferred, and country text is used when it
                                    // is null or empty; for example, province "" with country null
                                    // leaves desc null, so the fallback below applies, while
                                    // province "" with country "" leaves desc as "".
                                    if (info.isNotEmpty()) {
                                        tempEntityList[index].desc = info[0].provinceDestinationInfo

                                        if (tempEntityList[index].desc.isNullOrEmpty()) {
                                            tempEntityList[index].desc = info[0].countryDestinationInfo
                                        }
                                    }

                                    // Covers an empty reply list and a null country text, so after
                                    // this reply the entry's desc is never null.
                                    if (tempEntityList[index].desc == null) {
                                        tempEntityList[index].desc =
                                                tempEntityList[index].name + "的目的地须知"
                                    }

                                    // Goes through getItemPosition so that pages already built are
                                    // recreated with the fetched text.
                                    vPager.adapter?.notifyDataSetChanged()
                                }
                            })
                }
    }
}
