/*
 * Shows a list of phone area entries grouped under sticky headers, with an alphabet side bar for
 * jumping to a letter. Picking an entry passes its code and name to setResultAndFinish. The
 * adapter first holds the entries from PhoneAreaInfo.obtainBasicAll(). A non-empty list from
 * queryPhoneAreaCode replaces them. The side bar and the adapter share one rule: a section is the
 * character code of the first letter of an entry's s field.
 */
package com.garbelor.guide.question.business.account

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SectionIndexer
import android.widget.TextView
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.R
import com.garbelor.guide.question.api.ApiServiceImpl
import com.garbelor.guide.question.api.SimpleObserver
import com.garbelor.guide.question.api.resp.PhoneAreaInfo
import com.garbelor.guide.question.setResultAndFinish
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class PhoneAreaCodeActivity : BaseActivity() {

    /**
     * Built with the activity, so the list already holds the basic entries before the network
     * reply arrives.
     */
    private val phoneAreaCodeListAdapter: PhoneAreaCodeListAdapter = PhoneAreaCodeListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_area_code_activity)

        phoneAreaCodeListAdapter.setListener(object : PhoneAreaCodeListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, phoneAreaInfo: PhoneAreaInfo, position: Int) {
                // Keys and values pair by array index, so the entry's c goes out as
                // "phoneAreaCode" and its n as "phoneAreaName".
                setResultAndFinish(
                        this@PhoneAreaCodeActivity, arrayOf("phoneAreaCode", "phoneAreaName"),
                        arrayOf(phoneAreaInfo.c, phoneAreaInfo.n))
            }
        })
        findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList).setAdapter(phoneAreaCodeListAdapter)

        val alphabetSheetView = findViewById<AlphabetSheetView>(R.id.vAlphabetSheet)
        alphabetSheetView.setOnTouchingLetterChangedListener(object : AlphabetSheetView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // The first character's code is the section index, so touching "B" asks for
                // section 66, the value getPositionForSection compares against.
                val position = phoneAreaCodeListAdapter.getPositionForSection(s.first().toInt())
                // -1 means no entry's s starts with that letter, and the list then stays where it
                // is.
                if (position >= 0) {
                    findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList).setSelection(position)
                }
            }
        })

        // The side bar gets these labels in this order, with "#" first.
        val alphabetList = listOf("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")
        alphabetSheetView.setIndexText(alphabetList)

        // On success the reply goes to set, which ignores an empty list and so keeps the basic
        // entries on screen.
        ApiServiceImpl.get().queryPhoneAreaCode(
                this, object : SimpleObserver<List<PhoneAreaInfo>>() {
            override fun onSuccess(t: List<PhoneAreaInfo>) {
                phoneAreaCodeListAdapter.set(t)
            }
        })
    }

    class PhoneAreaCodeListAdapter : BaseAdapter(), StickyListHeadersAdapter, SectionIndexer {
        /**
         * Every position passed in by the list views and side bar indexes into this list.
         */
        private val dataList = ArrayList<PhoneAreaInfo>()
        private var listener: OnItemClickListener? = null

        interface OnItemClickListener {
            fun onItemClick(view: View, phoneAreaInfo: PhoneAreaInfo, position: Int)
        }

        init {
            dataList.addAll(PhoneAreaInfo.obtainBasicAll())
        }

        fun setListener(listener: OnItemClickListener) {
            this.listener = listener
        }

        /**
         * Replaces the contents only for a non-empty list, then calls notifyDataSetChanged so the
         * list view redraws the new rows.
         */
        fun set(list: List<PhoneAreaInfo>) {
            if (list.isNotEmpty()) {
                dataList.clear()
                dataList.addAll(list)
                notifyDataSetChanged()
            }
        }

        /**
         * The holder is kept in the view's tag, so a recycled header view is rebound without
         * inflating or looking up views again.
         */
        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val viewHolder: HeaderViewHolder
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context).inflate(R.layout.phone_area_code_list_header, parent, false)
                viewHolder = HeaderViewHolder(convertView)
                convertView!!.tag = viewHolder
            } else {
                viewHolder = convertView.tag as HeaderViewHolder
            }
            val phoneAreaInfo = dataList[position]
            viewHolder.refresh(phoneAreaInfo)
            return convertView
        }

        /**
         * Rows with equal ids share one sticky header. An empty s and "#" both map to 0, so they
         * fall under one header. "A" maps to "A".hashCode(), which is 65.
         */
        override fun getHeaderId(position: Int): Long {
            val s = dataList[position].s
            return if (TextUtils.isEmpty(s) || "#" == s) {
                0
            } else s.hashCode().toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val viewHolder: ContentViewHolder
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.context).inflate(R.layout.phone_area_code_list_content, parent, false)
                viewHolder = ContentViewHolder(convertView)
                convertView!!.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ContentViewHolder
            }
            val item = dataList[position]
            viewHolder.refresh(item, position)
            return convertView
        }

        /**
         * Scans from the top and returns the first row whose upper-cased first character has this
         * code. For example, 67 matches the first s starting with "c" or "C". It returns -1 when
         * nothing matches.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            for (i in 0 until count) {
                val s: String = dataList[i].s

                if (!TextUtils.isEmpty(s)) {
                    val firstChar = s.toUpperCase()[0]
                    if (firstChar.toInt() == sectionIndex) return i
                }
            }
            return -1
        }

        /**
         * Unlike getPositionForSection, this does not upper-case the character. It returns -1 for
         * an empty s.
         */
        override fun getSectionForPosition(position: Int): Int {
            val sort = dataList[position].s
            if (TextUtils.isEmpty(sort)) {
                return -1
            }
            return sort[0].toInt()
        }

        /**
         * No section labels are provided; the side bar supplies its own letters.
         */
        override fun getSections(): Array<Any> {
            return arrayOf()
        }

        override fun getCount(): Int {
            return dataList.size
        }

        override fun getItem(position: Int): Any {
            return dataList[position]
        }

        /**
         * The position is the id, so ids change whenever set replaces the data.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Shows the entry's s as header text. The check below replaces "#" with a fixed label.
         */
        private class HeaderViewHolder(itemView: View) {

            val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)

            internal fun refresh(phoneAreaInfo: PhoneAreaInfo) {
                vHeaderText.text = phoneAreaInfo.s
                // "#" marks the popular regions section
                if ("#" == phoneAreaInfo.s) {
                    vHeaderText.text = "热门地区"
                }
            }

        }

        /**
         * The class is inner so the click handler can reach the adapter's listener. A single click
         * listener set in init reports whatever entry refresh last bound, so it stays correct
         * after the row view is recycled.
         */
        private inner class ContentViewHolder(itemView: View) {
            var position: Int = -1
            /**
             * Assigned in refresh, which getView calls before it returns the view.
             */
            lateinit var phoneAreaInfo: PhoneAreaInfo

            val vAreaName: TextView = itemView.findViewById(R.id.vName)
            val vPhoneAreaCode: TextView = itemView.findViewById(R.id.vPhoneAreaCode)

            init {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        listener?.onItemClick(itemView, phoneAreaInfo, position)
                    }
                })
            }

            internal fun refresh(phoneAreaInfo: PhoneAreaInfo, position: Int) {
                this.position = position
                this.phoneAreaInfo = phoneAreaInfo
                vAreaName.text = phoneAreaInfo.n
                // The code is shown after a "+ " prefix, so "86" displays as "+ 86".
                vPhoneAreaCode.text = "+ ${phoneAreaInfo.c}"
            }

        }

    }

}
