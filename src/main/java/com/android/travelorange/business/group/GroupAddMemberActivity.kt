/*
 * Lets the user pick phone numbers from the device's contacts, or type them in, and sends them to
 * the server as new members of the group whose id comes in the intent. On start the activity asks
 * for the contacts permission and reads every contact phone row through an Rx observable. It
 * strips spaces and dashes from each number, tags it with a one-letter sort key, sorts the list
 * and hands it to the adapter. The alphabet side bar scrolls the list by matching a letter's
 * character code against those sort keys. The title menu button and the manual-entry dialog both
 * end in requestGroupAddMember. The intent's guide flag decides whether one raw number or a JSON
 * array of numbers is sent, and whether the list allows one selection or many.
 */
package com.android.travelorange.business.group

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
import com.android.travelorange.requestPermissions
import com.android.travelorange.toJson
import com.android.travelorange.toast2
import com.android.travelorange.view.AddPropertyInfoDialog
import com.garbelor.guide.question.R
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Consumer
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class GroupAddMemberActivity : BaseActivity() {

    /**
     * Set once in onCreate from the "groupId" extra and passed to both invite requests.
     */
    private lateinit var groupId: String
    /**
     * Parsed from the "guide" string extra with toBoolean, so only "true" in any letter case turns
     * it on; it drives single selection, the dialog hint, the payload format and which invite
     * request is made.
     */
    var guide = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.group_add_member_activity)

        groupId = intent.getStringExtra("groupId")
        guide = intent.getStringExtra("guide").toBoolean()

        val vRecycler = findViewById<RecyclerView>(R.id.vRecycler)
        vRecycler.itemAnimator = FadeInAnimator()
        vRecycler.layoutManager = LinearLayoutManager(vRecycler.context)
        // The adapter must exist before the alphabet listener and rxQueryPhoneContacts touch it,
        // because groupAddMemberAdapter is lateinit.
        groupAddMemberAdapter = GroupAddMemberAdapter()
        groupAddMemberAdapter.singleSelect = guide
        vRecycler.adapter = AlphaInAnimationAdapter(groupAddMemberAdapter)

        val vAlphabetSheet = findViewById<AlphabetSheetView>(R.id.vAlphabetSheet)
        vAlphabetSheet.setOnTouchingLetterChangedListener(object : AlphabetSheetView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(s: String) {
                // The touched letter becomes its character code, e.g. "B" gives 66, which is
                // matched against the first character of each sort key; -1 means no contact under
                // that letter, so the list does not move.
                val pos = groupAddMemberAdapter.getPositionForSection(s.first().toInt())
                if (pos >= 0) vRecycler.scrollToPosition(pos)
            }
        })
        // These entries are exactly the values obtainSortKey can return: "#" or one letter A–Z.
        vAlphabetSheet.setIndexText(Arrays.asList("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
                "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"))

        layTitle!!.vMenu!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val uiList = groupAddMemberAdapter.obtainSelectedContactList()
                if (uiList.isEmpty()) {
                    toast2("尚未勾选任何成员")
                } else {
                    // In guide mode only the first selected contact's phone is sent, as a plain
                    // string; single selection keeps at most one contact selected there anyway.
                    if (guide) {
                        requestGroupAddMember(uiList[0].phone)
                    } else {
                        val list = uiList.map { it.phone }
                        requestGroupAddMember(this@GroupAddMemberActivity.toJson(list))
                    }
                }
            }
        })
        findViewById<TextView>(R.id.vAddMember).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                AddPropertyInfoDialog.Builder(this@GroupAddMemberActivity)
                        .setTip("请输入电话号", "请输入电话号${if (guide) "" else "（多个电话号请用\"-\"隔开）"}")
                        .setCallback(object : AddPropertyInfoDialog.Callback {
                            override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                                dialog.dismiss()
                                if (guide) {
                                    requestGroupAddMember(input)
                                } else {
                                    // Input such as "111-222" becomes ["111","222"] and is sent as
                                    // JSON; input with no dash becomes a one-element array, and
                                    // parts are not trimmed.
                                    val list = input.split("-").toList()
                                    requestGroupAddMember(toJson(list))
                                }
                            }
                        })
                        .create()
                        .show()
            }
        })

        rxQueryPhoneContacts()
    }


    //region 查询本机联系人
    val phonesProjectionA = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID)

    /**
     * Column positions inside phonesProjectionA; they must follow its order if the projection
     * changes.
     */
    val phonesDisplayNameIndexA = 0
    val phonesNumberIndexA = 1
    val phonesContactIdIndexA = 3
    /**
     * Runs the query only after READ_CONTACTS is granted; requestSchedulers moves the cursor work
     * off the caller's thread and attach ties the subscription to this activity.
     */
    private fun rxQueryPhoneContacts() {
        requestPermissions(this, arrayOf(android.Manifest.permission.READ_CONTACTS), Consumer {
            if (it) {
                Observable.create(object : ObservableOnSubscribe<List<PhoneContactEntity>> {
                    override fun subscribe(e: ObservableEmitter<List<PhoneContactEntity>>) {
                        val contactList = ArrayList<PhoneContactEntity>()
                        // The provider orders rows by "sort_key", but the list is sorted again
                        // with PhoneContactEntity.COMPARATOR before it is emitted.
                        val phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                phonesProjectionA,
                                null, null, "sort_key")
                        if (phoneCursor != null) {
                            try {
                            while (phoneCursor.moveToNext()) {
                                //得到手机号码
                                val phoneNumber = phoneCursor.getString(phonesNumberIndexA)
                                //当手机号码为空或者为空字段 跳过当前循环
                                if (TextUtils.isEmpty(phoneNumber)) continue

                                // Only spaces and dashes are removed, e.g. "12 34-56" becomes
                                // "123456"; characters such as "+" or parentheses stay.
                                val newNumber = phoneNumber.replace(" ", "", true).replace("-", "", true)
                                //得到联系人名称
                                val contactName = phoneCursor.getString(phonesDisplayNameIndexA)
                                //得到联系人ID
                                val contactId = phoneCursor.getLong(phonesContactIdIndexA)
                                //add phone contact
                                val sortKey = obtainSortKey(contactName)
                                contactList.add(PhoneContactEntity(newNumber, contactId, contactName, sortKey))
                            }
                            } finally {
                                // The cursor is closed even when reading a row throws; the
                                // exception then leaves subscribe and Rx delivers it to the error
                                // consumer.
                                phoneCursor.close()
                            }
                            Collections.sort(contactList, PhoneContactEntity.COMPARATOR)
                            e.onNext(contactList)
                            e.onComplete()
                        }
                    }
                }).requestSchedulers().attach(this)
                        .subscribe(Consumer {
                            // Replaces the whole adapter list with the fresh result.
                            groupAddMemberAdapter.set(it)
                        }, Consumer {
                            Candy.sneakerError(this, "读取联系人失败")
                        })
            }
        })
    }

    /**
     * Returns the uppercased first character when it is a letter A–Z, otherwise "#": "alice" gives
     * "A", "9lives" gives "#", and an empty name gives "#".
     */
    fun obtainSortKey(contactName: String): String {
        if (contactName.isNotEmpty()) {
            val cs = contactName.toCharArray()
            val s = cs[0].toUpperCase().toString()
            if (s.matches(Regex("[A-Z]"))) {
                return s
            }
        }
        return "#"
    }
    //endregion


    fun requestGroupAddMember(jsonMembers: String) {
        if (guide) {
            requester(this).inviteGuide(groupId, jsonMembers)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            postEvent(Bus.CONVERSATION_MEMBER_CHANGED)
                        }
                    }.ui(ReqUi().sneaker(this@GroupAddMemberActivity, "正在添加导游成员", "添加完成").disable(layTitle!!.vMenu!!)))
        } else {
            requester(this).inviteTourist(groupId, jsonMembers)
                    .attach(this)
                    .requestSchedulers()
                    .subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                        override fun onSuccess(o: EmptyEntity) {
                            postEvent(Bus.CONVERSATION_MEMBER_CHANGED)
                        }
                    }.ui(ReqUi().sneaker(this@GroupAddMemberActivity, "正在添加游客成员", "添加完成").disable(layTitle!!.vMenu!!)))
        }
    }


    /**
     * Selection state lives on the PhoneContactEntity objects themselves, so
     * obtainSelectedContactList returns selected contacts in list order and the click handlers
     * change the shared entities directly.
     */
    class GroupAddMemberAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SectionIndexer {

        /**
         * When true, a tap clears every other selection; when false, each tap toggles one row.
         */
        var singleSelect = false

        val dataList = ArrayList<PhoneContactEntity>()

        fun set(sourceList: List<PhoneContactEntity>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        fun obtainSelectedContactList(): List<PhoneContactEntity> {
            return dataList.filter { it.select }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.group_add_member_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as ViewHolder
            holder.refresh(dataList[position], position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Sections here are character codes, not indexes into an array, so the array is empty and
         * the alphabet bar calls getPositionForSection directly.
         */
        override fun getSections(): Array<Any> {
            return arrayOf()
        }

        /**
         * Linear scan that returns the first row whose uppercased sort key starts with the given
         * character code, e.g. 35 finds the first "#" row; it returns -1 when no row matches.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            for (i in dataList.indices) {
                val itemSort = dataList[i].sort
                if (TextUtils.isEmpty(itemSort)) continue
                val firstChar = itemSort.toUpperCase()[0]
                if (firstChar.toInt() == sectionIndex) {
                    return i
                }
            }
            return -1
        }

        override fun getSectionForPosition(position: Int): Int {
            val itemSort = dataList[position].sort
            // Gives the raw character code of the sort key's first character, without uppercasing,
            // or -1 for an empty key.
            return if (TextUtils.isEmpty(itemSort)) -1 else itemSort[0].toInt()
        }

        /**
         * Keeps the bound contact and position so the click listener, set once in init, acts on
         * whatever row the holder currently shows.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val vState = itemView.findViewById<ImageView>(R.id.vState)
            private val vName = itemView.findViewById<TextView>(R.id.vName)
            private val vPhone = itemView.findViewById<TextView>(R.id.vPhone)
            lateinit var contact: PhoneContactEntity
            var pos = -1

            init {
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        // Tapping a row that is already selected does nothing, so in single mode a
                        // selection can be moved but not cleared; a new pick resets every row and
                        // redraws the whole list.
                        if (singleSelect) {
                            if (!contact.select) {
                                dataList.forEach {
                                    it.select = false
                                }
                                contact.select = true
                                notifyDataSetChanged()
                            }
                        } else {
                            // Multi-select flips only this contact and rebinds this holder instead
                            // of notifying the adapter.
                            contact.select = !contact.select
                            refresh(contact, pos)
                        }
                    }
                })
            }

            /**
             * Called from onBindViewHolder and after a toggle, and it must store contact before
             * the listener can run, since contact is lateinit.
             */
            fun refresh(contactInfo: PhoneContactEntity, position: Int) {
                contact = contactInfo
                pos = position
                vName.text = contact.name
                vPhone.text = contact.phone
                vState.setImageResource(if (contact.select) R.mipmap.checkbox_selected else R.mipmap.checkbox_normal)
            }
        }
    }

    /**
     * Assigned in onCreate before any listener or the contacts query can read it.
     */
    lateinit var groupAddMemberAdapter: GroupAddMemberAdapter
}
