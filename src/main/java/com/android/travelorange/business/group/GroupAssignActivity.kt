/*
 * Shows the device's phone contacts so the user can pick one, or type a number, and send a group
 * transfer request for the group id passed in the intent. onCreate wires the list, an A–Z side
 * index, the menu button and an add-member dialog, then asks for contacts permission and reads
 * phone rows on an IO thread. The rows are sorted and handed to the adapter on the main thread.
 * Selection lives on each PhoneContactEntity: the menu reads the first selected entry and calls
 * requestGroupAssign, which posts a bus event and finishes the screen on success.
 */
package com.android.travelorange.business.group

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import com.android.travelorange.Bus
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.business.account.AlphabetSheetView
import com.android.travelorange.postEvent
import com.android.travelorange.asyncTask
import com.android.travelorange.requestPermissions
import com.android.travelorange.view.AddPropertyInfoDialog
import com.garbelor.guide.question.R
import com.trello.rxlifecycle2.android.ActivityEvent

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Collections

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupAssignActivity : BaseActivity() {
    lateinit var groupAssignAdapter: GroupAssignAdapter

    private lateinit var groupId: String

    /**
     * Read only once in onCreate to set the adapter's singleSelect, so changing it afterwards has
     * no effect.
     */
    private var guide = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_assign_activity)
        // Every transfer request sends this id, whether it comes from the menu or from the dialog.
        groupId = intent.getStringExtra("groupId")
        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.itemAnimator = FadeInAnimator()
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)
        groupAssignAdapter = GroupAssignAdapter()
        groupAssignAdapter.singleSelect = guide
        val animationAdapter = AlphaInAnimationAdapter(groupAssignAdapter)
        vRecycler.adapter = animationAdapter
        findViewById<AlphabetSheetView>(R.id.vAlphabetSheet)
                .setOnTouchingLetterChangedListener(
                        object : AlphabetSheetView.OnTouchingLetterChangedListener {
                            override fun onTouchingLetterChanged(s: String) {
                                // The section index is the character code of the tapped letter,
                                // e.g. "B" gives 66, and "#" gives 35, which matches contacts
                                // whose sort key is "#". A result of -1 means no contact starts
                                // with that letter, and the list does not move.
                                val position = groupAssignAdapter.getPositionForSection(s.first().toInt())
                                if (position >= 0) {
                                    findViewById<RecyclerView>(R.id.vRecycler).scrollToPosition(position)
                                }
                            }
                        })
        // These labels match what obtainSortKey can produce: an upper-case A–Z letter, or "#".
        findViewById<AlphabetSheetView>(R.id.vAlphabetSheet).setIndexText(
                listOf("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
                        "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"))

        layTitle?.vMenu?.setOnClickListener {
            val contactInfoList = groupAssignAdapter.obtainSelectedContactList()
            if (contactInfoList.isEmpty()) {
                Candy.sneakerError(this, "尚未勾选任何成员")
            } else {
                // Only the first selected contact is sent; with singleSelect on, at most one row
                // is selected.
                requestGroupAssign(contactInfoList.first().phone)
            }
        }

        findViewById<TextView>(R.id.vAddMember).setOnClickListener {
            AddPropertyInfoDialog.Builder(this)
                    .setTip("请输入电话号", "请输入电话号")
                    .setCallback(object : AddPropertyInfoDialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                            dialog.dismiss()
                            // The typed text is sent as entered, without the space and dash
                            // stripping applied to contact numbers.
                            requestGroupAssign(input)
                        }
                    })
                    .create()
                    .show()
        }

        rxQueryPhoneContacts()
    }

    /**
     * The index values are positions in PHONES_PROJECTION_A, so reordering the projection means
     * updating them as well.
     */
    var PHONES_DISPLAY_NAME_INDEX_A = 0
    val PHONES_NUMBER_INDEX_A = 1
    val PHONES_CONTACT_ID_INDEX_A = 3
    val PHONES_PROJECTION_A = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID)

    /**
     * If the permission is refused, nothing is queried and the list stays empty.
     */
    private fun rxQueryPhoneContacts() {
        requestPermissions(this, arrayOf(Manifest.permission.READ_CONTACTS), Consumer {
            if (it == true) { // 已被允许读取联系人数据权限
                Observable.create(
                        ObservableOnSubscribe<List<PhoneContactEntity>> {
                            val contactList = ArrayList<PhoneContactEntity>()
                            // The query returns one row per phone number, so a contact with two
                            // numbers appears twice.
                            val phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.
                                    Phone.CONTENT_URI, PHONES_PROJECTION_A, null, null,
                                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY)
                            // With a null cursor the observable neither emits nor completes, so
                            // the list stays empty and no error is shown.
                            if (phoneCursor != null) {
                                try {
                                while (phoneCursor.moveToNext()) {
                                    // 得到手机号码
                                    var phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX_A)
                                    if (!TextUtils.isEmpty(phoneNumber)) {
                                        // For example, "138 1234-5678" becomes "13812345678".
                                        phoneNumber = phoneNumber.replace(" ", "", true).replace("-", "", true)
                                        val contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX_A)
                                        val contactId = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX_A)
                                        val contactSort = obtainSortKey(contactName)
                                        contactList.add(PhoneContactEntity(phoneNumber, contactId, contactName, contactSort))
                                    }
                                }
                                } finally {
                                    // The finally block closes the cursor even when reading a row
                                    // throws. That exception then reaches the error consumer
                                    // below.
                                    phoneCursor.close()
                                }
                                // The list is re-sorted with PhoneContactEntity.COMPARATOR after
                                // the provider's SORT_KEY_PRIMARY order, so the adapter shows the
                                // comparator's order.
                                Collections.sort(contactList, PhoneContactEntity.COMPARATOR)
                                it.onNext(contactList)
                                it.onComplete()
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.bindUntilEvent<List<PhoneContactEntity>>(ActivityEvent.DESTROY))
                        .subscribe(Consumer<List<PhoneContactEntity>> {
                            groupAssignAdapter.set(it)
                        }, Consumer<Throwable> { _ -> Candy.sneakerError(this, "读取联系人失败") })
            }
        })
    }

    /**
     * Returns the upper-cased first character if it is A–Z, otherwise "#". For example, "alice"
     * gives "A", "张三" gives "#" because upper-casing leaves it outside A–Z, and "" gives "#".
     */
    fun obtainSortKey(contactName: String): String {
        return if (contactName.isEmpty()) "#"
        else {
            val first = Character.toUpperCase(contactName.toCharArray()[0]).toString()
            if (first.matches(Regex("[A-Z]")))
                first
            else
                "#"
        }
    }


    /**
     * target is a phone number, either from a selected contact or from the dialog.
     */
    fun requestGroupAssign(target: String) {
        requester().groupAssign(groupId, target)
                .requestSchedulers()
                .attach(this)
                .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                    override fun onSuccess(entity: EmptyEntity) {
                        // On success, PUSH_NEW_MESSAGE is posted on the bus and the activity is
                        // finished through asyncTask.
                        postEvent(Bus.PUSH_NEW_MESSAGE)
                        asyncTask { finish() }
                    }
                }.ui(ReqUi()
                        .sneaker(this, "正在申请转让团", "转让申请已发送")
                        .disable(layTitle!!.vMenu!!)))
    }

    /**
     * Holds the contacts and their selection flags, and maps side-index letters to list positions
     * by character code.
     */
    class GroupAssignAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionIndexer {
        val dataList: ArrayList<PhoneContactEntity> = ArrayList()

        /**
         * Replaces all rows and redraws the whole list. Selection is whatever the select flags of
         * the new entities hold.
         */
        fun set(sourceList: List<PhoneContactEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Returns the selected entities in list order, or an empty list when none is selected.
         */
        fun obtainSelectedContactList(): List<PhoneContactEntity> {
            val destination = ArrayList<PhoneContactEntity>()
            for (element in dataList) {
                if (element.select) {
                    destination.add(element)
                }
            }
            return destination
        }

        var singleSelect: Boolean = false

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val convertView = LayoutInflater.from(parent.context).inflate(R.layout.group_assign_content, parent, false)
            return ViewHolder(convertView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val contact = dataList[position]
            val vh = holder as ViewHolder
            vh.refresh(contact, position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * No section array is used; section numbers are character codes and are resolved by
         * scanning dataList.
         */
        override fun getSections(): Array<Any?> {
            return arrayOfNulls(0)
        }

        /**
         * Linear scan that returns the first row whose upper-cased sort key starts with the
         * character code sectionIndex. For example, with sorts ["#","A","B"] and 66, it returns 2.
         * It returns -1 when nothing matches, including on an empty list.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            val size = dataList.size
            for (i in 0..(size - 1)) {
                val itemSort = dataList[i].sort
                if (!TextUtils.isEmpty(itemSort)) {
                    val firstChar = itemSort.toUpperCase().first().toInt()
                    if (firstChar == sectionIndex)
                        return i
                }
            }
            return -1
        }

        /**
         * Gives the character code of the row's sort key, the same numbering getPositionForSection
         * accepts, or -1 for an empty key.
         */
        override fun getSectionForPosition(position: Int): Int {
            val itemSort = dataList[position].sort
            return if (TextUtils.isEmpty(itemSort)) -1
            else itemSort.first().toInt()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val vName: TextView
            private val vPhone: TextView
            private val vState: ImageView

            /**
             * Reset on every bind, so the click handler always acts on the entity currently shown
             * in this recycled row.
             */
            lateinit var contact: PhoneContactEntity

            var pos = -1

            init {
                vState = itemView.findViewById(R.id.vState)
                vName = itemView.findViewById(R.id.vName)
                vPhone = itemView.findViewById(R.id.vPhone)
                // In single-select mode, tapping an unselected row clears every flag, selects that
                // row and redraws the whole list. Tapping the row already selected does nothing,
                // so it cannot be deselected. Otherwise the tap toggles the row and redraws only
                // that row.
                itemView.setOnClickListener({
                    if (singleSelect) {
                        if (!contact.select) {
                            for (si in dataList) {
                                si.select = false
                            }
                            contact.select = true
                            notifyDataSetChanged()
                        }
                    } else {
                        contact.select = !contact.select
                        refresh(contact, pos)
                    }
                })
            }

            /**
             * Must run before any click, because the click handler reads contact and pos.
             */
            fun refresh(contactInfo: PhoneContactEntity, position: Int) {
                contact = contactInfo
                pos = position
                vName.text = contact.name
                vPhone.text = contact.phone
                vState.setImageResource(if (contact.select) R.mipmap.checkbox_selected
                else R.mipmap.checkbox_normal)
            }
        }
    }
}
