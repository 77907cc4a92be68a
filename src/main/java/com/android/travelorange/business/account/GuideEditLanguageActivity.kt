/*
 * Lets a guide pick the languages they speak from two tag sets shown in flow layouts: the chosen
 * tags and the remaining preset options. onCreate fills the chosen list from the "selected" intent
 * extra and fills the options from a fixed separator-joined list, leaving out anything already
 * chosen. Clicking a tag moves it between the two lists, and the add button opens a dialog for
 * typed entries. After each move the lists are changed first, then each affected layout gets a new
 * adapter, and the title menu returns the chosen tags under the same "selected" key.
 */
package com.android.travelorange.business.account

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.setResultAndFinish
import com.android.travelorange.view.AddPropertyInfoDialog
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import kotlinx.android.synthetic.main.guide_edit_language_activity.*
import java.util.Collections

class GuideEditLanguageActivity : BaseActivity() {

    /**
     * Upper bound checked before each add from the add button or an option click.
     */
    internal val MAX_TAG_COUNT = Integer.MAX_VALUE
    /**
     * Tags currently chosen, in the order they were added; backs the upper flow layout.
     */
    internal val addedTags: MutableList<String> = mutableListOf()
    /**
     * Preset languages joined by the same separator used for the result, split into optionsTags at
     * startup.
     */
    private val allLanguages = "普通话${Candy.DOT_SEPARATOR}英语${Candy.DOT_SEPARATOR}日语" +
            "${Candy.DOT_SEPARATOR}德语${Candy.DOT_SEPARATOR}法语${Candy.DOT_SEPARATOR}西班牙语" +
            "${Candy.DOT_SEPARATOR}意大利语${Candy.DOT_SEPARATOR}蒙古语${Candy.DOT_SEPARATOR}韩语" +
            "${Candy.DOT_SEPARATOR}阿拉伯语"
    /**
     * Presets not yet chosen; backs the lower flow layout and receives every tag removed from the
     * chosen list.
     */
    internal val optionsTags: MutableList<String> = mutableListOf()

    private lateinit var defaultSelected: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_edit_language_activity)
        layTitle?.vMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Writes the chosen tags back under "selected", the key onCreate reads, so
                // reopening with this result restores the same selection; an empty list yields an
                // empty string.
                setResultAndFinish(arrayOf("selected"), arrayOf(addedTags.joinToString(Candy.DOT_SEPARATOR)))
            }
        })
        vAddTag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (addedTags.size >= MAX_TAG_COUNT) {
                    Candy.sneakerError(this@GuideEditLanguageActivity, "最多选择 $MAX_TAG_COUNT 门语种")
                } else {
                    AddPropertyInfoDialog.Builder(vAddTag.context)
                            .setTip("添加我的语种", "请输入语种", 10)
                            .setCallback(object : AddPropertyInfoDialog.Callback {
                                override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                                    dialog.dismiss()
                                    // Typed input joins the added list once and leaves the options
                                    // if it was listed there.
                                    if (!addedTags.contains(input)) {
                                        addedTags.add(input)
                                        optionsTags.remove(input)
                                        resetTagOptionsContent()
                                    }
                                    // Runs even when the input was already chosen, which just
                                    // redraws an unchanged list.
                                    resetTagAddedContent()
                                }
                            })
                            .create().show()

                }
            }
        })
        // A missing extra becomes an empty string, meaning nothing is preselected.
        defaultSelected = intent.getStringExtra("selected") ?: ""
        if (!TextUtils.isEmpty(defaultSelected)) {
            // The separator is used as a regex pattern, and dropLastWhile strips only trailing
            // empties: A, separator, B, separator splits to A, B, but an empty piece between two
            // separators is kept.
            Collections.addAll(addedTags, *defaultSelected.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        }
        Collections.addAll(optionsTags, *allLanguages.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        // options already contained in the selection are not offered again
        val iterator = optionsTags.iterator()
        // With no default selection addedTags is still empty, so no option could match.
        if (!TextUtils.isEmpty(defaultSelected)) {
            for (item in iterator) {
                // Exact match against each selected entry.
                if (addedTags.contains(item)) {
                    // Removing through the iterator lets the loop keep walking the list it is
                    // changing.
                    iterator.remove()
                }
            }
        }
        // Both layouts are drawn only after both lists are final.
        resetTagAddedContent()
        resetTagOptionsContent()
    }

    internal fun resetTagAddedContent() {
        // Hidden when empty so no blank tag area takes space.
        layTagAdded.visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        // The layout only sees list changes through a fresh adapter over the live list, so each
        // call rebuilds every tag view.
        layTagAdded.adapter = object : TagAdapter<String>(addedTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_delete)
                val listener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Removes the first equal entry; the tag, typed or preset, is then
                        // appended to the options.
                        addedTags.remove(s)
                        resetTagAddedContent()
                        optionsTags.add(s)
                        resetTagOptionsContent()
                    }
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return view
            }
        }
    }

    /**
     * Mirrors resetTagAddedContent for the options, with an add icon instead of a delete icon.
     */
    internal fun resetTagOptionsContent() {
        layTagOptions.visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        layTagOptions.adapter = object : TagAdapter<String>(optionsTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_add)
                val listener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (addedTags.size >= MAX_TAG_COUNT) {
                            Candy.sneakerError(this@GuideEditLanguageActivity, "最多选择 $MAX_TAG_COUNT 门语种")
                        } else {
                            // Unlike the dialog path, this adds without a contains check.
                            addedTags.add(s)
                            resetTagAddedContent()
                            optionsTags.remove(s)
                            resetTagOptionsContent()
                        }
                    }
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return view
            }
        }
    }

}
