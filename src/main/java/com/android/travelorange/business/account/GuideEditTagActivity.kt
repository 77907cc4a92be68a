/*
 * Lets the user build a list of tags, capped at MAX_TAG_COUNT, by moving entries between two flow
 * layouts: one shows addedTags, the other shows optionsTags, which is the preset list minus what
 * is already added. onCreate seeds both lists from the "selected" intent extra and from
 * staticTags, then draws them. Every change to either list is followed by the matching reset call,
 * which rebuilds that layout's adapter from the list. The title menu calls setResultAndFinish with
 * the added tags joined by Candy.DOT_SEPARATOR under the same "selected" key.
 */
package com.android.travelorange.business.account

import android.os.Bundle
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
import kotlinx.android.synthetic.main.guide_edit_tag_activity.*

class GuideEditTagActivity : BaseActivity() {
    // Raw "selected" extra. When it is null or empty, no tag starts selected and the options keep
    // every preset.
    private var defaultSelected: String? = null

    /**
     * 最多选择的tag数量
     */
    internal val MAX_TAG_COUNT = 10

    /**
     * 已经添加上的
     */
    internal val addedTags = ArrayList<String>()

    /**
     * 可以添加的值
     */
    private val staticTags =
            "颜值高" + Candy.DOT_SEPARATOR + "细致周到" + Candy.DOT_SEPARATOR +
            "热情" + Candy.DOT_SEPARATOR + "积极主动" + Candy.DOT_SEPARATOR +
            "应变能力强" + Candy.DOT_SEPARATOR + "灵活机动" + Candy.DOT_SEPARATOR +
            "擅长讲笑话" + Candy.DOT_SEPARATOR + "组织能力强" + Candy.DOT_SEPARATOR +
            "擅长做游戏" + Candy.DOT_SEPARATOR + "讲解好" + Candy.DOT_SEPARATOR +
            "经验丰富" + Candy.DOT_SEPARATOR + "知识丰富" + Candy.DOT_SEPARATOR +
            "金嗓子" + Candy.DOT_SEPARATOR + "跳舞好" + Candy.DOT_SEPARATOR + "摄影好手" + Candy.DOT_SEPARATOR +
            "有责任心" + Candy.DOT_SEPARATOR + "美食" + Candy.DOT_SEPARATOR +
            "游玩" + Candy.DOT_SEPARATOR + "景点" + Candy.DOT_SEPARATOR +
            "园林" + Candy.DOT_SEPARATOR + "潜水" + Candy.DOT_SEPARATOR +
            "游泳" + Candy.DOT_SEPARATOR + "极限运动" + Candy.DOT_SEPARATOR +
            "签证" + Candy.DOT_SEPARATOR + "专家" + Candy.DOT_SEPARATOR +
            "购物狂"

    /**
     * 可以添加的,排除掉已经添加的
     */
    internal val optionsTags = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.guide_edit_tag_activity)
        // Saving joins addedTags, so an empty list yields an empty string. If getLayTitle()
        // returns null, no save listener is set.
        getLayTitle()?.vMenu?.setOnClickListener {
            setResultAndFinish(this, arrayOf("selected"), arrayOf(addedTags.joinToString(separator = Candy.DOT_SEPARATOR)))
        }
        vAddTag.setOnClickListener {
            // Same cap as the option taps: with 10 tags added, the dialog is not opened at all.
            if (addedTags.size >= MAX_TAG_COUNT) {
                Candy.sneakerError(this, "最多选择 $MAX_TAG_COUNT 个标签")
            } else {
                AddPropertyInfoDialog.Builder(vAddTag.context)
                        .setTip("添加我的标签", "请输入标签", 10)
                        .setCallback(object : AddPropertyInfoDialog.Callback {
                            override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                                dialog.dismiss()
                                // Typed input joins the added list once and leaves the options if
                                // it was listed there; the cap was only checked before the dialog
                                // opened.
                                if (!addedTags.contains(input)) {
                                    addedTags.add(input)
                                    optionsTags.remove(input)
                                    resetTagOptionsContent()
                                }
                                // Redrawn even when the input was already added, so entering a
                                // duplicate leaves both lists unchanged.
                                resetTagAddedContent()
                            }
                        }).create().show()
            }
        }
        defaultSelected = intent.getStringExtra("selected")
        defaultSelected?.let {
            if (it.isNotEmpty()) {
                // Split uses the separator as a regex. dropLastWhile strips only trailing empty
                // pieces, such as one left by a value ending in the separator, while duplicates
                // and inner empty pieces are kept.
                addedTags.addAll(it.split(
                    Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
            }
        }
        optionsTags.addAll(staticTags.split(
            Candy.DOT_SEPARATOR.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
        // Removing through the iterator lets optionsTags be filtered in place without a
        // ConcurrentModificationException.
        optionsTags.iterator().run {
            defaultSelected?.let {
                if (it.isNotEmpty()) {
                    while (hasNext()) {
                        // Matches against the split list, so only options selected as whole tags
                        // are dropped.
                        if (addedTags.contains(next())) {
                            remove()
                        }
                    }
                }
            }
        }

        // Both layouts are drawn only after the two lists are final.
        resetTagAddedContent()
        resetTagOptionsContent()
    }

    internal fun resetTagAddedContent() {
        // Hidden when nothing is added. The adapter is replaced rather than updated, so each call
        // redraws every tag.
        layTagAdded.visibility = if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        layTagAdded.adapter = object : TagAdapter<String>(addedTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_delete)
                // Text and icon share this listener. The tag is appended to the end of
                // optionsTags, even a typed tag that was never a preset, so it can be added back
                // from there.
                val listener = View.OnClickListener {
                    // remove drops only the first matching entry if the list holds duplicates.
                    addedTags.remove(s)
                    resetTagAddedContent()

                    optionsTags.add(s)
                    resetTagOptionsContent()
                }
                vMenu.setOnClickListener(listener)
                vValue.setOnClickListener(listener)
                return view
            }
        }
    }

    internal fun resetTagOptionsContent() {
        layTagOptions.visibility = if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        layTagOptions.adapter = object : TagAdapter<String>(optionsTags) {
            override fun getView(parent: FlowLayout, position: Int, s: String): View? {
                val view =
                        LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                val vValue = view.findViewById<TextView>(R.id.vValue)
                val vMenu = view.findViewById<ImageView>(R.id.vMenu)
                vValue.text = s
                vMenu.setImageResource(R.mipmap.account_tag_add)
                val listener = View.OnClickListener {
                    // The cap check comes before any change, so at 10 added tags a tap only shows
                    // the error and both lists stay as they are.
                    if (addedTags.size >= MAX_TAG_COUNT) {
                        Candy.sneakerError(this@GuideEditTagActivity, "最多选择 $MAX_TAG_COUNT 个标签")
                    } else {
                        // Moves the tag: it is appended to addedTags and removed from optionsTags,
                        // and each list is redrawn after its own change.
                        addedTags.add(s)
                        resetTagAddedContent()

                        optionsTags.remove(s)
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
