/*
 * Edits a selection of up to five tags. The caller's selection arrives in the "selected" extra.
 * The user moves tags between a selected list and an options list, or types new ones in a dialog,
 * and the menu button returns the selection joined into one string. Both lists are shared state,
 * and each change is followed by resetTagAddedContent and resetTagOptionsContent so that the two
 * flow layouts match them. The server reply later replaces the options, leaving out whatever is
 * selected at that moment.
 */
package com.android.travelorange.business.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.resp.TemplateTagInfo
import com.android.travelorange.view.AddPropertyInfoDialog
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.template_tag_edit_activity.*

class TemplateTagEditActivity : BaseActivity() {

    // Upper bound on addedTags. It is checked before the input dialog opens and when an option is
    // tapped; with 5 already selected, both paths show an error instead of adding.
    internal val MAX_TAG_COUNT = 5

    // Tags shown as chosen and the ones returned. The tap handlers keep it apart from optionsTags:
    // each move adds the tag to one list and removes it from the other.
    internal val addedTags: MutableList<String> = ArrayList()
    internal val optionsTags: MutableList<String> = ArrayList()

    private val static = ""
    private lateinit var defaultSelected: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.template_tag_edit_activity)
        val vMenu = layTitle!!.vMenu!!
        vMenu.setOnClickListener {
            // The result goes back under the same "selected" key that onCreate reads, so opening
            // the screen again with this string restores the selection.
            setResultAndFinish(this@TemplateTagEditActivity, arrayOf("selected"), arrayOf(addedTags.joinToString(Candy.DOT_SEPARATOR)))
        }


        vAddTag.setOnClickListener {
            if (addedTags.size >= MAX_TAG_COUNT) {
                Candy.sneakerError(this@TemplateTagEditActivity, "最多选择 $MAX_TAG_COUNT 个标签")
            } else {
                AddPropertyInfoDialog.Builder(vAddTag.context)
                        .setTip("添加标签", "请输入标签", 10)
                        .setCallback(object : AddPropertyInfoDialog.Callback {
                            override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                                dialog.dismiss()
                                // A typed tag joins the selected list once and leaves the options
                                // if it was listed there. Removing it later moves it into the options.
                                if (input.isBlank() || addedTags.contains(input)) return
                                addedTags.add(input)
                                optionsTags.remove(input)
                                resetTagAddedContent()
                                resetTagOptionsContent()
                            }
                        })
                        .create()
                        .show()
            }
        }


        // 1.设定默认选项标签
        defaultSelected = intent.getStringExtra("selected") ?: ""
        // An absent extra becomes empty and adds nothing. Splitting drops trailing empty pieces,
        // so a string that ends with the separator gives no blank tag.
        if (defaultSelected.isNotEmpty()) {
            addedTags.addAll(defaultSelected.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
        }

        // 2.1.加载可选标签
        optionsTags.addAll(static.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })

        // 2.2.去除被选择的标签
        with(optionsTags.iterator()) {
            // Removing through the iterator lets entries be dropped during the loop; calling
            // optionsTags.remove inside a for-each would throw ConcurrentModificationException.
            if (defaultSelected.isNotEmpty()) {
                while (hasNext()) {
                    val next = next()
                    // Exact match against each selected tag.
                    if (addedTags.contains(next)) {
                        remove()
                    }
                }
            }
        }

        resetTagAddedContent()
        resetTagOptionsContent()

        // This runs after the first render, so the locally built lists are shown until the request
        // succeeds and replaces the options.
        requestQueryTemplateTag()
    }

    private fun requestQueryTemplateTag() {

        val stringExtra = intent.getStringExtra("trip")
        // toBoolean is true only for "true" in any letter case. "TRUE" gives a trip request, while
        // "yes" or a missing extra does not.
        val isTrip = if (stringExtra.isNullOrEmpty()) false else stringExtra.toBoolean()


        if (!isTrip) {
            // The non-trip branch asks with 1 and reads groupMouldLabel; the trip branch asks with
            // 2 and reads travelMouldLabel. The two handlers are otherwise the same.
            requester(this@TemplateTagEditActivity).queryTemplateTags(1)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<TemplateTagInfo, TemplateTagInfo>() {
                        override fun onSuccess(o: TemplateTagInfo) {
                            // The server list replaces every local option. Tags already selected
                            // are left out.
                            optionsTags.clear()
                            for (tag in o.groupMouldLabel) {
                                if (!addedTags.contains(tag.label)) optionsTags.add(tag.label)
                            }
                            resetTagOptionsContent()
                        }
                    }.ui(ReqUi().toast()))
        } else {
            requester(this@TemplateTagEditActivity).queryTemplateTags(2)
                    .requestSchedulers()
                    .attach(this)
                    .subscribe(object : SimpleObserver<TemplateTagInfo, TemplateTagInfo>() {
                        override fun onSuccess(o: TemplateTagInfo) {
                            optionsTags.clear()
                            for (tag in o.travelMouldLabel) {
                                if (!addedTags.contains(tag.label)) optionsTags.add(tag.label)
                            }
                            resetTagOptionsContent()
                        }
                    }.ui(ReqUi().toast()))
        }

    }

    // Each call rebuilds the selected flow layout with a new adapter over the live list and hides
    // the layout when the list is empty. Tapping a chip's label or its delete icon moves the tag
    // back into the options. No cap check is made there, since only additions are limited.
    internal fun resetTagAddedContent() {
        layTagAdded.visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        layTagAdded.adapter = object : TagAdapter<String>(addedTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = itemView.findViewById(R.id.vValue) as TextView
                val vMenu = itemView.findViewById(R.id.vMenu) as ImageView
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_delete)
                val listener = {
                    addedTags.remove(s)
                    resetTagAddedContent()
                    optionsTags.add(s)
                    resetTagOptionsContent()
                }
                vMenu.setOnClickListener { listener() }
                vValue.setOnClickListener { listener() }
                return itemView
            }
        }
    }

    // Same rebuild for the options. Tapping an entry adds it to the selection unless five are
    // already chosen: with addedTags at 5, the tap only shows the error and both lists stay
    // unchanged.
    internal fun resetTagOptionsContent() {
        layTagOptions.visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        layTagOptions.adapter = object : TagAdapter<String>(optionsTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = itemView.findViewById(R.id.vValue) as TextView
                val vMenu = itemView.findViewById(R.id.vMenu) as ImageView
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_add)
                val tag = {
                    if (addedTags.size >= MAX_TAG_COUNT) {
                        Candy.sneakerError(this@TemplateTagEditActivity, "最多选择 $MAX_TAG_COUNT 个标签")
                    } else {
                        addedTags.add(s)
                        resetTagAddedContent()
                        optionsTags.remove(s)
                        resetTagOptionsContent()
                    }
                }
                vMenu.setOnClickListener { tag() }
                vValue.setOnClickListener { tag() }
                return itemView
            }
        }
    }

}
