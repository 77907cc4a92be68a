/*
 * Runs a keyword search over community content and keeps a history of recent keywords. A keyword
 * comes from typing and tapping submit, or from tapping an entry in the keyword panel; `request`
 * then hands the input text to the page layout. Whether that request succeeds or fails,
 * `dealHistoryAfterSearching` hides the panel and rewrites the history. The history is a JSON
 * string array kept under the "search" store with key "communityKey". The text watcher ties the
 * clear button and the panel's visibility to whether the input is empty.
 */
package com.android.travelorange.business.community

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.fromJson
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.spReadString
import com.android.travelorange.spWrite
import com.android.travelorange.toJson
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.ContentInfo
import com.android.travelorange.business.home.MainCommunityPageLayout
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R

class CommunitySearchActivity : BaseActivity()  {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_search_activity)

        // Null or empty keywords are ignored, so tapping a blank entry starts no search.
        findViewById<CommunitySearchKeyLayout>(R.id.laySearchKey).cb = object : CommunitySearchKeyLayout.OnKeywordClickListener {
            override fun onKeywordClick(v: View, keyword: String?) {
                if (!keyword.isNullOrEmpty()) {
                    // Setting the text fires the watcher, which shows the clear button before the
                    // search starts.
                    findViewById<EditText>(R.id.vSearchInput).setText(keyword!!)
                    request()
                }
            }
        }
        findViewById<EditText>(R.id.vSearchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<ImageView>(R.id.vClear).visibility = if (s.isEmpty()) View.GONE else View.VISIBLE
                // Only an empty input brings the panel back; typing never hides it, only a
                // finished search does.
                if (s.isEmpty()) {
                    findViewById<CommunitySearchKeyLayout>(R.id.laySearchKey).visibility = View.VISIBLE
                }
            }
        })
        findViewById<ImageView>(R.id.vClear).setOnClickListener {
            // Clearing fires the watcher with empty text, which hides this button and shows the
            // keyword panel again.
            findViewById<EditText>(R.id.vSearchInput).setText("")
        }
        findViewById<TextView>(R.id.vSubmit).setOnClickListener {
            // The input is not checked here, so an empty keyword is still sent to the page layout.
            request()
        }
    }

    private fun request() {
        hideSoftKeyboard()
        // The keyword is read once, so the history records the text that was searched even if the
        // input changes while the request is running.
        val keyword = findViewById<EditText>(R.id.vSearchInput).text.toString()
        findViewById<MainCommunityPageLayout>(R.id.layPage).request(keyword, object : SimpleObserver<ContentInfo, ContentInfo>() {
            override fun onSuccess(o: ContentInfo) {
                dealHistoryAfterSearching(keyword)
            }

            // History is updated on failure too, after the base error handling runs.
            override fun onError(e: Throwable) {
                super.onError(e)
                dealHistoryAfterSearching(keyword)
            }
        })
    }

    // Stores the keyword first in the search history, keeping at most 10 distinct entries.
    private fun dealHistoryAfterSearching(keyword: String?) {
        findViewById<CommunitySearchKeyLayout>(R.id.laySearchKey).visibility = View.GONE
        if (!keyword.isNullOrEmpty()) {
            val oldHistoryList: MutableList<String> = ArrayList()
            val newHistoryList : MutableList<String> = ArrayList()
            val oldHistoryInfo = spReadString("search", "communityKey")
            // An empty stored string means there is no history yet, so parsing is skipped.
            if (oldHistoryInfo.isNotEmpty()) {
                val listType = object : TypeToken<List<String>>() {}.type
                oldHistoryList.addAll(fromJson<List<String>>(oldHistoryInfo, listType))
            }
            // Example: stored [a, b, c] and keyword b give [b, a, c]. With 10 stored entries and a
            // new keyword, the keyword plus the first 9 old entries are kept and the last one is
            // dropped.
            newHistoryList.add(keyword!!)
            oldHistoryList.forEach {
                if (newHistoryList.size < 10 && it != keyword) {
                    newHistoryList.add(it)
                }
            }
            // The whole list is overwritten each time.
            spWrite("search", "communityKey", toJson(newHistoryList))
        }
    }
}
