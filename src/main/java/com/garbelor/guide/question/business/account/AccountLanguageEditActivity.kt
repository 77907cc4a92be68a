/*
 * Lets the user edit a list of languages and returns it to the caller as one string joined by
 * Candy.DOT_SEPARATOR, the same format it reads from the "selected" extra. Two lists share state:
 * addedTags holds the chosen languages and optionsTags holds the built-in languages not yet
 * chosen. Every add, typed entry or removal changes both lists and then calls the matching reset
 * method, which rebuilds the adapter for that TagFlowLayout. The menu button ends the activity
 * with the current added list.
 */
package com.garbelor.guide.question.business.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.R
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.view.AddPropertyInfoDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

class AccountLanguageEditActivity : BaseActivity() {

    private val MAX_TAG_COUNT = Int.MAX_VALUE
    /**
     * Ten built-in language names joined by the same separator, so the same split code parses both
     * this list and the incoming extra.
     */
    private val languages = "普通话" + Candy.DOT_SEPARATOR + "英语" + Candy.DOT_SEPARATOR + "日语" + Candy.DOT_SEPARATOR +
            "德语" + Candy.DOT_SEPARATOR + "法语" + Candy.DOT_SEPARATOR + "西班牙语" + Candy.DOT_SEPARATOR +
            "意大利语" + Candy.DOT_SEPARATOR + "蒙古语" + Candy.DOT_SEPARATOR + "韩语" + Candy.DOT_SEPARATOR + "阿拉伯语"

    private val addedTags = ArrayList<String>()
    private val optionsTags = ArrayList<String>()
    private lateinit var defaultSelected: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_language_edit_activity)

        // The result uses the same key and separator as the incoming extra, so the value
        // round-trips: for the list [A, B] the caller gets "A·B" if the separator is "·".
        layTitle?.vMenu?.setOnClickListener {
            setResultAndFinish(
                this,
                arrayOf("selected"),
                arrayOf(addedTags.joinToString(Candy.DOT_SEPARATOR))
            )
        }
        findViewById<TextView>(R.id.vAddTag).setOnClickListener {
            if (addedTags.size >= MAX_TAG_COUNT) {
                Candy.sneakerError(this@AccountLanguageEditActivity, "最多选择 $MAX_TAG_COUNT 门语种")
            } else {
                AddPropertyInfoDialog.Builder(findViewById<TextView>(R.id.vAddTag).context)
                    .setTip("添加我的语种", "请输入语种", 10)
                    .setCallback(object : AddPropertyInfoDialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                            dialog.dismiss()
                            // Typed input joins the added list once and leaves the options if it
                            // was listed there.
                            if (!addedTags.contains(input)) {
                                addedTags.add(input)
                                optionsTags.remove(input)
                                resetTagOptionsContent()
                            }
                            resetTagAddedContent()
                        }
                    })
                    .create()
                    .show()
            }
        }
        // The caller must supply this extra; an empty string means nothing was chosen before.
        defaultSelected = intent.getStringExtra("selected")
        if (defaultSelected.isNotEmpty()) {
            // dropLastWhile drops trailing empty pieces, so with separator "·" the string "A·B·"
            // becomes [A, B].
            addedTags.addAll(defaultSelected.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
        }
        optionsTags.addAll(languages.split(Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() })
        // The iterator's remove() deletes entries during the loop without a
        // concurrent-modification error. Added names outside the built-in list stay only in
        // addedTags.
        optionsTags.iterator().run {
            if (defaultSelected.isNotEmpty()) {
                while (hasNext()) {
                    val lang = next()
                    // This is an exact match against each added tag.
                    if (addedTags.contains(lang)) {
                        remove()
                    }
                }
            }
        }
        // Both lists are filled before the first draw, so each layout's visibility matches its
        // starting content.
        resetTagAddedContent()
        resetTagOptionsContent()
    }

    private fun resetTagAddedContent() {
        // A list with no entries hides its layout instead of leaving an empty area.
        findViewById<TagFlowLayout>(R.id.layTagAdded).visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        // The adapter is replaced rather than notified, so each change redraws the whole layout
        // from the list as it is now.
        findViewById<TagFlowLayout>(R.id.layTagAdded).adapter = object : TagAdapter<String>(addedTags){
            override fun getView(
                parent: FlowLayout,
                position: Int,
                value: String
            ): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = value
                vMenu.setImageResource(R.mipmap.account_tag_delete)
                val listener = View.OnClickListener {
                    // Removing a tag moves it to the end of the options, including a typed name
                    // that was never built in. remove(value) drops only the first matching entry.
                    addedTags.remove(value)
                    resetTagAddedContent()
                    optionsTags.add(value)
                    resetTagOptionsContent()
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return view
            }

        }
    }

    private fun resetTagOptionsContent() {
        findViewById<TagFlowLayout>(R.id.layTagOptions).visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layTagOptions).adapter = object : TagAdapter<String>(optionsTags){
            override fun getView(
                parent: FlowLayout,
                position: Int,
                value: String
            ): View? {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = value
                vMenu.setImageResource(R.mipmap.account_tag_add)
                val listener = View.OnClickListener {
                    // The limit is Int.MAX_VALUE, so this branch is reached only once addedTags
                    // holds that many entries.
                    if (addedTags.size >= MAX_TAG_COUNT) {
                        Candy.sneakerError(this@AccountLanguageEditActivity, "最多选择 $MAX_TAG_COUNT 门语种")
                    } else {
                        // Tapping either the text or the add icon moves the name from the options
                        // into the added list, and both layouts are redrawn.
                        addedTags.add(value)
                        resetTagAddedContent()
                        optionsTags.remove(value)
                        resetTagOptionsContent()
                    }
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return view
            }
        }
    }
}
