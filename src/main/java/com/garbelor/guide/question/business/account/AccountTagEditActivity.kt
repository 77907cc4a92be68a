/*
 * Lets the user choose up to ten profile tags, from a built-in list or typed in a dialog, and
 * returns them as one joined string. addedTags and optionsTags are the shared state: every click
 * moves a tag from one list to the other and then calls both reset methods, which rebuild their
 * flow layouts from the lists. The save button joins addedTags under the same "selected" key that
 * onCreate reads, so the result can be passed back into this screen.
 */
package com.garbelor.guide.question.business.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garbelor.guide.question.BaseActivity
import com.garbelor.guide.question.Candy
import com.garbelor.guide.question.Candy.DOT_SEPARATOR
import com.garbelor.guide.question.R
import com.garbelor.guide.question.setResultAndFinish
import com.garbelor.guide.question.view.AddPropertyInfoDialog
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout
import java.util.Arrays

class AccountTagEditActivity : BaseActivity() {

    val MAX_TAG_COUNT = 10

    /**
     * The built-in options are joined with DOT_SEPARATOR so that onCreate can split them the same
     * way as the saved string.
     */
    private val tagsText = (
            "颜值高" + DOT_SEPARATOR +
            "细致周到" + DOT_SEPARATOR +
            "热情" + DOT_SEPARATOR +
            "积极主动" + DOT_SEPARATOR +
            "应变能力强" + DOT_SEPARATOR +
            "灵活机动" + DOT_SEPARATOR +
            "擅长讲笑话" + DOT_SEPARATOR +
            "组织能力强" + DOT_SEPARATOR +
            "擅长做游戏" + DOT_SEPARATOR +
            "讲解好" + DOT_SEPARATOR +
            "经验丰富" + DOT_SEPARATOR +
            "知识丰富" + DOT_SEPARATOR +
            "金嗓子" + DOT_SEPARATOR +
            "跳舞好" + DOT_SEPARATOR +
            "摄影好手" + DOT_SEPARATOR +
            "有责任心" + DOT_SEPARATOR +
            "美食" + DOT_SEPARATOR +
            "游玩" + DOT_SEPARATOR +
            "景点" + DOT_SEPARATOR +
            "园林" + DOT_SEPARATOR +
            "潜水" + DOT_SEPARATOR +
            "游泳" + DOT_SEPARATOR +
            "极限运动" + DOT_SEPARATOR +
            "签证" + DOT_SEPARATOR +
            "专家" + DOT_SEPARATOR +
            "购物狂")

    /**
     * The chosen tags, in the order they were added, which is also their order in the saved
     * string.
     */
    val addedTags = mutableListOf<String>()
    /**
     * The options not yet chosen. A tag removed from addedTags is appended here, so it moves to
     * the end.
     */
    val optionsTags = mutableListOf<String>()

    /**
     * The raw "selected" extra. When it is null or empty, both steps in onCreate that read it are
     * skipped.
     */
    private var defaultSelected: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_tag_edit_activity)

        // 保存已选标签
        layTitle?.vMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // 处理保存逻辑
                setResultAndFinish(arrayOf("selected"), arrayOf(addedTags.joinToString(DOT_SEPARATOR)))
            }
        })

        // 添加标签
        findViewById<TextView>(R.id.vAddTag).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The cap is checked before the dialog opens. A typed tag that is already selected
                // is ignored, and one still listed among the options is moved out of them.
                if (addedTags.size >= MAX_TAG_COUNT) {
                    Candy.sneakerError(this@AccountTagEditActivity, "最多选择 $MAX_TAG_COUNT 个标签")
                    return
                }
                AddPropertyInfoDialog.Builder(findViewById<TextView>(R.id.vAddTag).context).setTip("添加我的标签", "请输入标签", 10)
                    .setCallback(object : AddPropertyInfoDialog.Callback {
                        override fun onInfoConfirm(dialog: AddPropertyInfoDialog, input: String) {
                            // The dialog is closed first, so it is also dismissed when the input
                            // is a duplicate and the next line returns.
                            dialog.dismiss()
                            if (addedTags.contains(input)) return
                            optionsTags.remove(input)
                            addedTags.add(input)
                            resetTagAddedContent()
                            resetTagOptionsContent()
                        }
                    }).create().show()
            }
        })

        // 取出默认的已选
        defaultSelected = intent.getStringExtra("selected")
        defaultSelected?.takeIf { it.isNotEmpty() }?.let {
            // The split treats DOT_SEPARATOR as a regular expression. dropLastWhile removes
            // trailing empty pieces, so a string that ends in the separator adds no blank tag.
            // Saved tags keep their stored order, and custom ones that are not among the options
            // are kept too.
            addedTags.addAll(Arrays.asList(*it.split(Regex(DOT_SEPARATOR)).dropLastWhile { s -> s.isEmpty() }.toTypedArray()))
        }
        optionsTags.addAll(Arrays.asList(*tagsText.split(Regex(DOT_SEPARATOR)).dropLastWhile { s -> s.isEmpty() }.toTypedArray()))
        // 移除
        val iterator = optionsTags.iterator()
        // An option is dropped when it equals one of the saved tags. This is a per-tag
        // comparison, so a saved tag that merely contains an option's text leaves that option.
        defaultSelected?.takeIf { it.isNotEmpty() }?.let {
            while (iterator.hasNext()) {
                if (addedTags.contains(iterator.next())) {
                    iterator.remove()
                }
            }
        }

        // Both layouts are built only after the lists are final.
        resetTagAddedContent()
        resetTagOptionsContent()
    }

    /**
     * Rebuilds the chosen-tag layout with a new adapter over addedTags and hides it when the list
     * is empty. Each chip shows a delete icon. Tapping either its text or its icon moves the tag
     * back to the options.
     */
    fun resetTagAddedContent() {
        findViewById<TagFlowLayout>(R.id.layTagAdded).visibility =
            if (addedTags.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layTagAdded).adapter =
            object : TagAdapter<String>(addedTags) {
                override fun getView(parent: FlowLayout, position: Int, selectableItem: String): View? {
                    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                    val vValue = view.findViewById<TextView>(R.id.vValue)
                    val vMenu = view.findViewById<ImageView>(R.id.vMenu)

                    vValue.text = selectableItem
                    vMenu.setImageResource(R.mipmap.account_tag_delete)

                    val listener = object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // remove drops the first equal entry. selectableItem is the value
                            // captured when this view was built.
                            addedTags.remove(selectableItem)
                            resetTagAddedContent()
                            // The tag goes back to the options even if the user typed it, so a
                            // custom tag becomes an option once it is removed.
                            optionsTags.add(selectableItem)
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
     * Mirrors resetTagAddedContent for optionsTags. Here the chips show an add icon, and tapping
     * one moves the tag into addedTags.
     */
    fun resetTagOptionsContent() {
        findViewById<TagFlowLayout>(R.id.layTagOptions).visibility =
            if (optionsTags.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TagFlowLayout>(R.id.layTagOptions).adapter =
            object : TagAdapter<String>(optionsTags) {
                override fun getView(parent: FlowLayout, position: Int, selectableItem: String): View? {
                    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.person_tag_edit_item, parent, false)
                    val vValue = view.findViewById<TextView>(R.id.vValue)
                    val vMenu = view.findViewById<ImageView>(R.id.vMenu)

                    vValue.text = selectableItem
                    vMenu.setImageResource(R.mipmap.account_tag_add)

                    val listener = object: View.OnClickListener {
                        override fun onClick(v: View) {
                            // This is the same cap as the dialog button. With ten tags already
                            // chosen, the tap only shows an error and nothing moves.
                            if (addedTags.size >= MAX_TAG_COUNT) {
                                Candy.sneakerError(this@AccountTagEditActivity, "最多选择 $MAX_TAG_COUNT 个标签")
                                return
                            }

                            addedTags.add(selectableItem)
                            resetTagAddedContent()
                            optionsTags.remove(selectableItem)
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
