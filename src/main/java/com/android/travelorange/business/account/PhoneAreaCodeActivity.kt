/*
 * Shows phone area entries in a list with sticky letter headers and an alphabet side bar that
 * jumps to a letter; tapping an entry returns its code and name to the caller and finishes the
 * screen. The adapter starts with the built-in entries from PhoneAreaInfo.obtainBasicAll() and
 * swaps them for the network reply only when that reply is non-empty. Section indexes are
 * character codes of the first letter of each entry's sort value, so the side bar hands the
 * touched letter's code to getPositionForSection. Row clicks travel from ContentViewHolder through
 * the listener installed in onCreate.
 */
package com.android.travelorange.business.account

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SectionIndexer
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.spReadInt
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.resp.PhoneAreaInfo
import com.garbelor.guide.question.R
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

class PhoneAreaCodeActivity : BaseActivity() {

    /**
     * Created with the activity so the built-in entries are listed before the query answers.
     */
    private val phoneAreaCodeListAdapter = PhoneAreaCodeListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_area_code_activity)

        phoneAreaCodeListAdapter.setListener(object : PhoneAreaCodeListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, phoneAreaInfo: PhoneAreaInfo, position: Int) {
                // Keys and values are paired by array position: the area code goes under
                // "phoneAreaCode" and the name under "phoneAreaName".
                setResultAndFinish(
                        this@PhoneAreaCodeActivity,
                        arrayOf("phoneAreaCode", "phoneAreaName"),
                        arrayOf(phoneAreaInfo.c, phoneAreaInfo.n)
                )
            }
        })

        findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList)
            .adapter = phoneAreaCodeListAdapter

        val vAlphabetSheet = findViewById<AlphabetSheetView>(R.id.vAlphabetSheet)
        vAlphabetSheet.setOnTouchingLetterChangedListener(object :
            AlphabetSheetView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // The first character's code is the section index; for example "B" gives 66 and
                // matches entries whose sort value upper-cases to start with B, while "#" gives
                // 35.
                val position = phoneAreaCodeListAdapter.getPositionForSection(s.first().toInt())
                // A result of -1 means no entry starts with that letter, so the list keeps its
                // position.
                if (position >= 0) {
                    findViewById<StickyListHeadersListView>(R.id.vExpandableStickyList)
                        .setSelection(position)
                }
            }
        })
        // These labels are shown in this order on the side bar, and each is passed back to the
        // listener above when touched.
        vAlphabetSheet.setIndexText(
            listOf(
                "#",
                "A",
                "B",
                "C",
                "D",
                "E",
                "F",
                "G",
                "H",
                "I",
                "J",
                "K",
                "L",
                "M",
                "N",
                "O",
                "P",
                "Q",
                "R",
                "S",
                "T",
                "U",
                "V",
                "W",
                "X",
                "Y",
                "Z"
            )
        )

        // The version argument is read from stored preferences under "api" and
        // "queryPhoneAreaCode_version", and the subscription is attached to this activity.
        requester(this)
            .queryPhoneAreaCode(1, spReadInt("api", "queryPhoneAreaCode_version"))
            .requestSchedulers()
            .attach(this)
            .subscribe(object : SimpleObserver<List<PhoneAreaInfo>, PhoneAreaInfo>() {
                override fun onSuccess(t: List<PhoneAreaInfo>) {
                    // An empty reply is ignored by set, which keeps the current entries.
                    phoneAreaCodeListAdapter.set(t)
                }
            })
    }

    class PhoneAreaCodeListAdapter : BaseAdapter(),
        StickyListHeadersAdapter, SectionIndexer {

        private var listener: OnItemClickListener? = null
        /**
         * Seeding with the built-in entries keeps the list populated if the query fails or returns
         * nothing.
         */
        private val dataList = ArrayList<PhoneAreaInfo>().apply {
            addAll(PhoneAreaInfo.obtainBasicAll())
        }

        fun setListener(listener: OnItemClickListener) {
            this.listener = listener
        }

        fun set(list: List<PhoneAreaInfo>) {
            // Only a non-empty list replaces the data, so the previous entries survive an empty
            // reply.
            if (list.isNotEmpty()) {
                dataList.clear()
                dataList.addAll(list)
                notifyDataSetChanged()
            }
        }

        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: HeaderViewHolder

            // Recycled header views keep their holder in the tag, so inflation happens only for
            // new views.
            if (convertView == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.phone_area_code_list_header, parent, false)
                holder = HeaderViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as HeaderViewHolder
            }

            // The header text is taken from the entry at this position.
            holder.refresh(dataList[position])
            return view
        }

        // Items without a sort letter or sorted under "#" share one header
        override fun getHeaderId(position: Int): Long {
            val itemSort = dataList[position].s
            if (TextUtils.isEmpty(itemSort) || "#" == itemSort) {
                return 0
            }
            // Other sort values are grouped by their string hash, so entries with equal sort
            // strings get the same header id.
            return itemSort!!.hashCode().toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val holder: ContentViewHolder
            if (convertView == null) {
                view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.phone_area_code_list_content, parent, false)
                holder = ContentViewHolder(view)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ContentViewHolder
            }

            // The holder stores the entry and position so a later click reports the row it is
            // currently bound to.
            holder.refresh(dataList[position], position)
            return view
        }

        override fun getPositionForSection(sectionIndex: Int): Int {
            // A linear scan returns the first match, so the jump lands on the earliest entry with
            // that letter.
            for (i in 0 until count) {
                val itemSort = dataList[i].s
                // The sort value is upper-cased first, so both "b" and "B" match section 66.
                if (!TextUtils.isEmpty(itemSort)
                    && itemSort!!.toUpperCase()[0].toInt() == sectionIndex
                ) {
                    return i
                }
            }
            return -1
        }

        /**
         * No section objects are supplied; the side bar passes character codes straight to
         * getPositionForSection.
         */
        override fun getSections(): Array<Any> = arrayOf()

        override fun getSectionForPosition(position: Int): Int {
            val itemSort = dataList[position].s
            if (TextUtils.isEmpty(itemSort)) {
                return -1
            }
            // This one does not upper-case, so a sort value "b" gives 98, not 66; an empty sort
            // value gives -1.
            return itemSort!![0].toInt()
        }

        override fun getItem(position: Int): Any = dataList[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getCount(): Int = dataList.size

        inner class ContentViewHolder(itemView: View) {

            val vAreaName: TextView = itemView.findViewById(R.id.vName)
            val vPhoneAreaCode: TextView = itemView.findViewById(R.id.vPhoneAreaCode)

            /**
             * Remains -1 until refresh binds a row.
             */
            var position: Int = -1
            /**
             * getView calls refresh right after creating a holder, so this is set before any click
             * can arrive.
             */
            lateinit var phoneAreaInfo: PhoneAreaInfo

            init {
                // The listener is installed once per view and reads the holder's current fields at
                // click time.
                itemView.setOnClickListener {
                    listener?.onItemClick(itemView, phoneAreaInfo, position)
                }
            }

            internal fun refresh(phoneAreaInfo: PhoneAreaInfo, position: Int) {
                this.position = position
                this.phoneAreaInfo = phoneAreaInfo

                vAreaName.text = phoneAreaInfo.n
                // For example, code 86 is shown as "+ 86".
                vPhoneAreaCode.text = StringBuilder().append("+ ").append(phoneAreaInfo.c).toString()
            }

        }

        private inner class HeaderViewHolder(itemView: View) {
            val vHeaderText: TextView = itemView.findViewById(R.id.vHeaderText)

            internal fun refresh(phoneAreaInfo: PhoneAreaInfo) {
                vHeaderText.text = phoneAreaInfo.s
                // Entries sorted under "#" show a fixed label instead of the raw "#".
                if ("#" == phoneAreaInfo.s) {
                    vHeaderText.text = "热门地区"
                }
            }
        }

        /**
         * Implemented in onCreate to return the chosen entry and finish.
         */
        interface OnItemClickListener {
            fun onItemClick(view: View, phoneAreaInfo: PhoneAreaInfo, position: Int)
        }
    }
}
